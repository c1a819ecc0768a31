/*
 * Extension helpers for toasts, input format checks, vip icons and the shared loading dialog; each
 * format check returns false for a null string.
 */
@file:JvmName("UtilsKt")

package com.example.netpas.utils

import android.app.Activity
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.StringUtils
import com.example.netpas.R
import com.example.netpas.base.appContext
import com.lxj.xpopup.core.BasePopupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * 吐司（在主线程显示）
 */
fun String?.toast(){
    if (!StringUtils.isEmpty(this)){
        // A fresh scope on the main dispatcher lets callers toast from any thread, such as network
        // callbacks; null or empty strings show nothing.
        CoroutineScope(Dispatchers.Main).launch {
            ToastUtils.showToast(appContext,this@toast)
        }
    }
}

/**
 * 是否 手机 号
 */
fun String?.isPhone():Boolean {
    // Requires exactly eleven digits with a leading 1, so a twelve-digit string fails.
    val regex = "^1\\d{10}$"
    return Pattern.compile(regex).matcher(this ?: "").matches()
}

/**
 * 是否 邮箱
 */
fun String?.isMail():Boolean {
    val regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
    return Pattern.compile(regex).matcher(this ?: "").matches()
}

/**
 * 是否 密码
 */
fun String?.isPassword():Boolean {
    val range = 6..12
    // Length must be 6 to 12 inclusive; for a null string the test is null in range, which is
    // false.
    return this?.length in range
}

/**
 * 是否 短信验证码
 */
fun String?.isSmsCode():Boolean {
    // Only the length is checked, so six letters also pass.
    return this?.length == 6
}

/**
 * 设置 会员类型图标
 */
fun ImageView?.setVipIcon(vipType:Int){
    this?.apply {
        // Any vipType other than 1 or 2 falls back to the free icon; a null view is ignored.
        when(vipType){
            1 -> this.setImageResource(R.mipmap.vip)
            2 -> this.setImageResource(R.mipmap.svip)
            else -> this.setImageResource(R.mipmap.free)
        }
    }
}

/**
 * 显示 加载框
 */
fun Activity.showLoading(){
    LoadingUtils.getInstance().showLoading(this)
}
fun Fragment.showLoading(){
    LoadingUtils.getInstance().showLoading(this.requireContext())
}
fun BasePopupView.showLoading(){
    LoadingUtils.getInstance().showLoading(this.context)
}

/**
 * 关闭 加载框
 */
fun Any.dismissLoading(){
    // Declared on Any because closing needs only the singleton, so any class can call it without a
    // context.
    LoadingUtils.getInstance().dismissLoading()
}
