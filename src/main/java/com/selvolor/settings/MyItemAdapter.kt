/*
 * Supplies rows for a list, each pairing a background drawable from iconList with the string at
 * the same index in the my_list_array resource. The row count comes from iconList alone, so the
 * string array needs at least that many entries. Only the row at position 3 reacts to showRP,
 * which shows or hides its red point.
 */
package com.selvolor.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.selvolor.R

class MyItemAdapter(private val context:Context,private val iconList:List<Int>) : BaseAdapter() {
    var showRP:Boolean = false
    private var infoList = mutableListOf<String>()
    init {
        infoList = context.resources.getStringArray(R.array.my_list_array).toMutableList()
    }
    override fun getItem(position: Int): Any {
        return iconList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int = iconList.size

    /**
     * Inflates the layout only when no recycled view is given, and caches its three child views in
     * a SettingsViewHolder stored as the view's tag. A recycled view reuses that holder, and every
     * row's icon and text are rebound on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder:SettingsViewHolder
        val convertViewTemp:View
        if (convertView == null) {
            holder = SettingsViewHolder()
            convertViewTemp = LayoutInflater.from(context).inflate(R.layout.my_item_layout, null)
            holder.icon = convertViewTemp.findViewById<View>(R.id.my_item_icon) as TextView
            holder.info = convertViewTemp.findViewById<View>(R.id.my_item_info) as TextView
            holder.redPoint = convertViewTemp.findViewById<View>(R.id.my_item_red_point)
            convertViewTemp.tag = holder
        }else {
            convertViewTemp = convertView
            holder = convertViewTemp.tag as SettingsViewHolder
        }
        val icon = holder.icon!!
        icon.setBackgroundResource(iconList[position])
        val info = holder.info!!
        info.setText(infoList[position])
        // A recycled row may have shown row 3's red point: each row sets it
        if (3 == position && showRP) {
            holder.redPoint?.visibility = View.VISIBLE
        } else {
            holder.redPoint?.visibility = View.GONE
        }

        return convertViewTemp
    }

}
