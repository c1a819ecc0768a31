/*
 * Binds a hot app's name and icon into the shared row layout.
 */
package com.example.netpas.ui.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.netpas.R
import com.example.netpas.data.bean.HotAppBean
import com.example.netpas.http.HttpConstant

/**
 * 热门应用
 */
class HotAppAdapter : BaseQuickAdapter<HotAppBean, BaseViewHolder>(R.layout.item_row) {
    override fun convert(holder: BaseViewHolder, item: HotAppBean) {
        holder.setText(R.id.row_title, item.name)
        // icon is appended as-is to the current BASE_URL, so a change of base address changes
        // where icons load from.
        Glide.with(context).load(HttpConstant.BASE_URL + item.icon).into(holder.getView(R.id.row_icon))
    }
}
