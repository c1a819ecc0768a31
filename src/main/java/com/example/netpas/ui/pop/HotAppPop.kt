/*
 * Bottom popup listing popular apps, each of which opens its url in an external viewer when
 * tapped. Data is requested from init, before the view is created, so the adapter is built lazily
 * and can receive items before it is attached. Paging state lives in pageBean: its params carry
 * pageNum and pageSize, and isLoad turns off once a short page arrives.
 */
package com.example.netpas.ui.pop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.netpas.R
import com.example.netpas.data.bean.PageBean
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.adapter.HotAppAdapter
import com.lxj.xpopup.core.BottomPopupView

/**
 * 热门应用
 */
class HotAppPop(context: Context): BottomPopupView(context) {

    private val pageBean:PageBean by lazy {
        PageBean()
    }

    private val hotAppAdapter: HotAppAdapter by lazy {
        HotAppAdapter()
    }

    init {
        getData()
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.overseas_hot_set).setOnClickListener {  }
        findViewById<ImageView>(R.id.icon_close_hot).setOnClickListener {
            dismiss()
        }
        findViewById<RecyclerView>(R.id.hot_recycler_view).adapter = hotAppAdapter
        hotAppAdapter.setOnItemClickListener { _, _, position ->
            val uri = Uri.parse(hotAppAdapter.data[position].url)
            context.startActivity(Intent(Intent.ACTION_VIEW,uri))
        }
    }

    private fun getData(){
        // No request is made once the last page has been seen.
        if (!pageBean.isLoad){
            return
        }
        HttpUtils.hotAppList(pageBean.params,{
            // 返回数量不足一页，说明没有更多数据
            if (it.size<pageBean.params["pageSize"].toString().toInt()){
                pageBean.isLoad = false
            }
            // The page number advances on every response, so pageNum 1 becomes 2 even when that
            // page was short.
            pageBean.params["pageNum"] = pageBean.params["pageNum"].toString().toInt() +1
            hotAppAdapter.addData(it)
            hotAppAdapter.notifyDataSetChanged()
        },{ })
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_overseas_hot
    }
}
