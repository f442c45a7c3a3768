/*
 * Renders leanback row headers from a custom layout, writing the row's header name into its
 * header_label view and switching that text between black and white as it gains and loses focus.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

class TvHeaderPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): RowHeaderPresenter.ViewHolder {
        val label = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_header, parent, false)
        return RowHeaderPresenter.ViewHolder(label)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        super.onBindViewHolder(viewHolder, item)
        // The title is null when the item is not a Row or has no header item, which leaves the
        // label empty.
        val title = (item as? androidx.leanback.widget.Row)
            ?.headerItem
            ?.name

        val tv = viewHolder.view.findViewById<TextView>(R.id.header_label)
        tv.text = title

        // Black text while focused, white otherwise
        tv.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (v as TextView).setTextColor(Color.BLACK)
            } else {
                (v as TextView).setTextColor(Color.WHITE)
            }
        }
    }
}
