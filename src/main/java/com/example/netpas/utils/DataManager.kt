/*
 * Process-wide holder for device, user, token and config values; each is lateinit, so reading one
 * before it is assigned throws UninitializedPropertyAccessException.
 */
package com.example.netpas.utils

import com.example.netpas.data.bean.ConfigBean
import com.example.netpas.data.bean.UserBean

/**
 * 数据存储
 */
object DataManager {

    //设备ID
    lateinit var DEVICE_ID:String
    //用户信息
    lateinit var USER_INFO: UserBean
    // 用户 Token
    lateinit var TOKEN:String
    lateinit var SUPERIOR_ID:String
    lateinit var PARTNER_ID:String
    //配置文件
    lateinit var CONFIG: ConfigBean
    //推荐应用
    lateinit var IS_RECOMMEND_APP: String
    //官网地址
    lateinit var WEB_SITE : String
}
