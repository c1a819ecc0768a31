/*
 * Bottom popup whose one button claims the daily gift. On success it toasts, refreshes the user
 * info with empty callbacks and closes; on failure it shows the server's message and stays open.
 */
package com.example.netpas.ui.pop

import android.content.Context
import android.widget.Button
import com.example.netpas.R
import com.example.netpas.http.HttpUtils
import com.example.netpas.utils.toast
import com.lxj.xpopup.core.BottomPopupView

/**
 * 每日礼包
 */
class GiftPop(context: Context) : BottomPopupView(context) {

    override fun onCreate() {
        super.onCreate()
        findViewById<Button>(R.id.gift_receive).setOnClickListener {
            HttpUtils.receive({
                "领取成功".toast()
                HttpUtils.userInfo({}, {})
                dismiss()
            }, {
                it.toast()
            })
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_gift
    }
}
