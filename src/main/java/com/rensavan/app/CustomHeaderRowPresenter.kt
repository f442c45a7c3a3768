/*
 * RowPresenter that renders each row as a single inflated title view and shows the title of
 * HeaderTitleRow items. The init block removes the header presenter and turns off the select
 * effect, so the row has no separate header and no selection dimming.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.RowPresenter

class CustomHeaderRowPresenter : RowPresenter() {
    init {
        headerPresenter = null
        setSelectEffectEnabled(false)
    }

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_custom_header, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any?) {
        super.onBindRowViewHolder(vh, item)
        // The cast holds because createRowViewHolder only creates this ViewHolder. Other item
        // types keep whatever text the view already had.
        val holder = vh as ViewHolder
        if (item is HeaderTitleRow) {
            holder.titleView.text = item.title
        }
    }

    inner class ViewHolder(view: View) : RowPresenter.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.row_header)
    }
}
