/*
 * One settings row: table text, info text and list view type.
 */
package com.selvolor.settings

data class SettingsItem(

    var table: String = "",
    var info: String = "",
    var viewType: Int = -1
)
