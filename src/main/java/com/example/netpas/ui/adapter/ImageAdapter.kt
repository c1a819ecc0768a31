/*
 * Binds picked feedback images, deciding per item whether it is a real image or the add
 * placeholder.
 */
package com.example.netpas.ui.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.netpas.R
import com.luck.picture.lib.entity.LocalMedia

/**
 * 反馈图片；路径为空的条目是“添加图片”
 */
class ImageAdapter : BaseQuickAdapter<LocalMedia, BaseViewHolder>(R.layout.item_image) {
    override fun convert(holder: BaseViewHolder, item: LocalMedia) {
        // The add label is hidden for real images and shown only for the empty-path placeholder,
        // whose image view is left unloaded.
        holder.setGone(R.id.tv_add, item.path.isNotEmpty())
        if (item.path.isNotEmpty()) {
            Glide.with(context).load(item.availablePath).into(holder.getView(R.id.iv_image))
        }
    }
}
