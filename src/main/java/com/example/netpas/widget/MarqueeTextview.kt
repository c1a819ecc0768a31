/*
 * Single-line text that scrolls forever. The marquee repeats without limit, and isFocused always
 * answers true because a TextView marquee only runs while focused.
 */
package com.example.netpas.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 一直滚动的跑马灯
 */
class MarqueeTextview(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    override fun isFocused() = true
}
