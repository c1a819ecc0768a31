/*
 * Shows the first page of nodes and hands the tapped one back. A click posts ChangeSelectedNode on
 * EventBus and closes this screen, so the subscriber elsewhere does the actual switch.
 */
package com.example.netpas.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.netpas.R
import com.example.netpas.data.bean.NodeBean
import com.example.netpas.data.bean.PageBean
import com.example.netpas.event.ChangeSelectedNode
import com.example.netpas.http.HttpUtils
import com.example.netpas.utils.setVipIcon
import com.example.netpas.utils.toast
import org.greenrobot.eventbus.EventBus

/**
 * 节点列表，点击即选择
 */
class NodeActivity : AppCompatActivity() {

    /**
     * Each row shows the node's title and a plan icon chosen from its vipType.
     */
    private val adapter = object : BaseQuickAdapter<NodeBean, BaseViewHolder>(R.layout.item_row) {
        override fun convert(holder: BaseViewHolder, item: NodeBean) {
            holder.setText(R.id.row_title, item.title)
            holder.getView<android.widget.ImageView>(R.id.row_icon).setVipIcon(item.vipType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            EventBus.getDefault().post(ChangeSelectedNode(adapter.data[position]))
            // Closes right after posting; the event reaches subscribers that are registered
            // elsewhere.
            finish()
        }
        // Asks for page 1 of 10 from a fresh PageBean; the result replaces the list as a mutable
        // copy, and errors only toast.
        HttpUtils.nodeList(PageBean().params, { adapter.setNewInstance(it.toMutableList()) }, { it.toast() })
    }
}
