// Stand-in for XPopup's builder (XPopup is not served by any registry here).
package com.lxj.xpopup

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.interfaces.OnSelectListener

class XPopup {
    class Builder(private val context: Context?) {
        /**
         * The colour is ignored here, while XPopup's builder applies it to the popup's navigation
         * bar.
         */
        fun navigationBarColor(color: Int) = this

        fun asCustom(popup: BasePopupView) = popup

        fun asBottomList(title: CharSequence?, data: Array<String>, listener: OnSelectListener): BasePopupView =
            object : BottomPopupView(context!!) {
                override fun onCreate() {
                    val list = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(Color.WHITE)
                    }
                    title?.let { list.addView(TextView(context).apply { text = it }) }
                    data.forEachIndexed { position, text ->
                        list.addView(TextView(context).apply {
                            this.text = text
                            setPadding(48, 36, 48, 36)
                            setOnClickListener {
                                dismiss()
                                listener.onSelect(position, text)
                            }
                        })
                    }
                    addView(list)
                }
            }
    }
}
