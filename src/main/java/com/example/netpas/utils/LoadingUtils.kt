/*
 * Shares one loading dialog. showLoading dismisses any current one before showing a new spinner,
 * so only dismissLoading can close the one that is up.
 */
package com.example.netpas.utils

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * 加载框，同一时间只显示一个
 */
class LoadingUtils private constructor() {
    private var dialog: Dialog? = null

    fun showLoading(context: Context) {
        dismissLoading()
        dialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            // Back presses and outside taps can't close it.
            setCancelable(false)
            show()
        }
    }

    fun dismissLoading() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        /**
         * Lazily created single instance; the private constructor keeps it the only one.
         */
        private val loadingUtils by lazy { LoadingUtils() }

        fun getInstance() = loadingUtils
    }
}
