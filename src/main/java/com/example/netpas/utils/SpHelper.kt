/*
 * Keeps the token in a private SharedPreferences file and reads it fresh on each get. A missing
 * value reads as empty.
 */
package com.example.netpas.utils

import android.content.Context
import com.example.netpas.base.appContext

/**
 * 本地存储
 */
object SpHelper {
    private val sp get() = appContext.getSharedPreferences("netpas", Context.MODE_PRIVATE)

    var token: String
        get() = sp.getString("token", "")!!
        set(value) = sp.edit().putString("token", value).apply()
}
