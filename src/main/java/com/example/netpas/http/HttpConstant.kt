/*
 * Holds the fixed API address from resources and the mutable base address that requests use, which
 * starts equal to it. API_URL reads appContext when the object first loads.
 */
package com.example.netpas.http

import com.example.netpas.R
import com.example.netpas.base.appContext

object HttpConstant {
    /** 接口地址（提供 /baseurl.json），见 res/values/strings.xml 的 api_url */
    val API_URL: String = appContext.getString(R.string.api_url)

    /** 默认域名，getApiUrl 后为 /baseurl.json 给出的地址 */
    var BASE_URL = API_URL
}
