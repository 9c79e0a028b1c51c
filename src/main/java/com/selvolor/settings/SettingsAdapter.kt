/*
 * Backs a settings ListView with SettingsItem rows that show the table text, the info text and an
 * indicator view. Callers supply rows with setItems and notify the list themselves.
 * getItemViewType passes each item's viewType through, and type 0 and 1 rows use
 * settings_item_layout.
 * setOwner decides whether the first three rows hide their indicator.
 */
package com.selvolor.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.selvolor.R

class SettingsAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Rows whose viewType is 0 get the normal settings layout, as do type 1 (space) rows.
     */
    private var VIEW_TYPE_SETTINGS: Int = 0
    private var settingsItems: List<SettingsItem> = ArrayList()
    private val VIEW_TYPE_SETTINGS_SPACE: Int = 1
    /**
     * With the default of 1, every row shows its indicator; any other value hides it on positions
     * 0 to 2.
     */
    private var owner = 1

    /**
     * With two types, the ListView keeps separate recycle pools, so convertView always matches the
     * row's type.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    fun setOwner(flag: Int) {
        owner = flag
    }


    fun setItems(items: List<SettingsItem>) {
        this.settingsItems = items
    }

    override fun getItem(position: Int): Any {
        return settingsItems[position]
    }


    override fun getCount(): Int {
        return settingsItems.size
    }

    /**
     * ListView requires this value to be in the range from 0 to getViewTypeCount minus 1.
     */
    override fun getItemViewType(position: Int): Int {
        return settingsItems[position].viewType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val viewHolder: SettingsViewHolder
        if (view == null) {
            viewHolder = SettingsViewHolder()
            // Both declared types use the settings row; a space row (type 1) carries its own texts.
            if (getItemViewType(position) in VIEW_TYPE_SETTINGS..VIEW_TYPE_SETTINGS_SPACE) {
                view = LayoutInflater.from(context).inflate(R.layout.settings_item_layout, null)
                viewHolder.icon = view!!.findViewById<View>(R.id.set_item_table) as TextView
                viewHolder.info = view.findViewById<View>(R.id.set_item_info) as TextView
                viewHolder.redPoint = view.findViewById(R.id.set_item_jiantou)
            }
            view!!.tag = viewHolder
        } else {
            viewHolder = view.tag as SettingsViewHolder
        }

        viewHolder.icon!!.text = settingsItems[position].table
        viewHolder.info!!.text = settingsItems[position].info
        // For example, owner 0 hides the indicator at position 1 but shows it at position 3.
        // INVISIBLE keeps its space, so the row does not shift.
        if (owner != 1) {
            if (position in 0..2) {
                viewHolder.redPoint!!.visibility = View.INVISIBLE
            } else {
                viewHolder.redPoint!!.visibility = View.VISIBLE
            }
        } else {
            viewHolder.redPoint!!.visibility = View.VISIBLE
        }
        return view
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
