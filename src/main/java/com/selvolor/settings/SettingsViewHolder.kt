/*
 * Caches a settings row's table, info and indicator views in the row tag.
 */
package com.selvolor.settings

import android.view.View
import android.widget.TextView

class SettingsViewHolder {
    var icon: TextView? = null
    var info: TextView? = null
    var redPoint: View? = null
}
