/*
 * Runs once at process start to publish the application context and seed DataManager's globals.
 * These are the HTTP setup, the device's ANDROID_ID (empty when absent), the saved token, and
 * three values read from string resources.
 */
package com.example.netpas.base

import android.app.Application
import android.content.Context
import android.provider.Settings
import com.example.netpas.R
import com.example.netpas.http.HttpUtils
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.SpHelper

lateinit var appContext: Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else because SpHelper reads appContext, so the token lookup below
        // needs it.
        appContext = this
        HttpUtils.init()
        DataManager.DEVICE_ID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        DataManager.TOKEN = SpHelper.token
        DataManager.PARTNER_ID = getString(R.string.partner_id)
        DataManager.SUPERIOR_ID = getString(R.string.superior_id)
        DataManager.IS_RECOMMEND_APP = getString(R.string.is_recommend_app)
    }
}
