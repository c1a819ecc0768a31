/*
 * Gson fills these from the backend's data field. Every constructor parameter has a default, so
 * Kotlin also generates a no-argument constructor and a key missing from the JSON keeps its
 * default instead of becoming null.
 */
package com.example.netpas.data.bean

/** 系统配置；privacyPolicy 为逗号分隔，第三项是广告链接 */
data class ConfigBean(
    val rollNotice: String = "",
    val mainBanner: String = "",
    val onlineService: String = "",
    val privacyPolicy: String = "",
    val website: String = "",
)

/** 用户信息；vipEndTime 格式 yyyy-MM-dd HH:mm:ss，无套餐时为 null */
data class UserBean(
    val uid: Int = 0,
    val vipType: Int = 0,
    val vipEndTime: String? = null,
    val isToDayReward: Int = 0,
    val usedData: Long = 0,
)

/**
 * One server entry: url, port, password and algorithm describe the connection, and vipType picks
 * the row icon through setVipIcon.
 */
data class NodeBean(
    val id: Int = 0,
    val title: String = "",
    val url: String = "",
    val port: Int = 0,
    val password: String = "",
    val algorithm: String = "",
    val vipType: Int = 0,
)

data class HotAppBean(val id: Int = 0, val name: String = "", val icon: String = "", val url: String = "")

data class FeedbackBean(val id: Int = 0, val textContent: String = "", val imgContent: String = "", val createTime: String = "")

data class HelpBean(val id: Int = 0, val title: String = "", val content: String = "")

data class VipBean(val id: Int = 0, val title: String = "", val price: String = "", val days: Int = 0, val vipType: Int = 0)

data class ChannelBean(val id: Int = 0, val name: String = "")

/** 订单；state 0 为未支付 */
data class OrderBean(
    val orderNo: String = "",
    val vipId: Int = 0,
    val channelId: Int = 0,
    val price: String = "",
    val state: Int = 0,
    val createTime: String = "",
)

/** 分页参数 */
class PageBean {
    /**
     * Passed as-is as a list request's parameters, as NodeActivity does; it starts at page 1 with
     * 10 rows.
     */
    val params = hashMapOf<String, Any>("pageNum" to 1, "pageSize" to 10)
    var isLoad = true
}
