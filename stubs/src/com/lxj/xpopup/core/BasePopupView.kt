// Stand-in for XPopup's popup views (XPopup is not served by any registry here): a popup inflates
// its layout once, calls onCreate(), and shows itself at the bottom of the activity's content.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var created = false

    protected open fun onCreate() {}

    protected open fun getImplLayoutId() = 0

    fun show(): BasePopupView {
        if (!created) {
            created = true
            if (getImplLayoutId() != 0) inflate(context, getImplLayoutId(), this)
            onCreate()
        }
        // Shown straight in the activity's content, without the dimmed background or the animation
        // that XPopup gives.
        if (parent == null) {
            isClickable = true
            (context as Activity).findViewById<ViewGroup>(android.R.id.content)
                .addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        return this
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

open class BottomPopupView(context: Context) : BasePopupView(context)
