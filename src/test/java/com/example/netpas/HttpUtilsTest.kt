/*
 * Calls HttpUtils directly against the BackendServer and checks what reaches the callbacks and
 * DataManager. It covers account registration, login and password reset with SMS codes, refused
 * calls, config and user info, plans and orders, help paging, and data usage with the gift. Each
 * test starts with the same device login the app runs at startup.
 */
package com.example.netpas

import com.example.netpas.data.bean.ConfigBean
import com.example.netpas.data.bean.HelpBean
import com.example.netpas.data.bean.OrderBean
import com.example.netpas.data.bean.UserBean
import com.example.netpas.http.HttpConstant
import com.example.netpas.http.HttpUtils
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpUtilsTest : AppTest() {

    /** As the start does it: api address, device login, config (userInfo reads it). */
    private fun deviceLogin() {
        // getApiUrl runs first because it sets BASE_URL, which the later calls use.
        call<String> { ok, error -> HttpUtils.getApiUrl(ok, error) }
        // An empty field map is the device login.
        call<String> { ok, error -> HttpUtils.login(HashMap(), ok, error) }
        call<ConfigBean> { ok, error -> HttpUtils.config(ok, error) }
    }

    /** The account's fields, with the sms code the backend made for it. */
    private fun account(password: String): HashMap<String, String?> {
        // Has the backend make a code for the number, then reads it from backend.codes instead of
        // a message.
        call<Unit> { ok, error -> HttpUtils.smsCode("13800000001", "", { ok(Unit) }, error) }
        return hashMapOf("phoneNumber" to "13800000001", "password" to password, "smsCode" to backend.codes["13800000001"])
    }

    private fun login(password: String) = call<String> { ok, error ->
        HttpUtils.login(hashMapOf("phoneNumber" to "13800000001", "password" to password), ok, error)
    }

    @Test
    fun accountCallsAndTokenOfLogin() {
        deviceLogin()
        // The device user's uid, compared after the account login.
        val deviceUser = (userInfo() as UserBean).uid
        assertEquals(Unit, call<Unit> { ok, error -> HttpUtils.register(account("secret1"), { ok(Unit) }, error) })
        val token = login("secret1")
        // Login stores its token both in DataManager and in SharedPreferences.
        assertEquals(listOf(token, token), listOf(DataManager.TOKEN, SpHelper.token))
        // User info now belongs to the account, not the device.
        assertTrue((userInfo() as UserBean).uid != deviceUser)
        assertEquals(Unit, call<Unit> { ok, error -> HttpUtils.forgotPassword(account("secret2"), { ok(Unit) }, error) })
        // After the reset only the new password works: the old one fails and the new one returns a
        // token string.
        assertTrue(login("secret1") is Failure && login("secret2") is String)
    }

    @Test
    fun refusedCallsReachTheirErrorCallback() {
        deviceLogin()
        // A code the backend never issued, so register is refused.
        val wrongCode = hashMapOf<String, String?>("phoneNumber" to "13800000002", "password" to "secret1", "smsCode" to "000000")
        assertTrue(call<Unit> { ok, error -> HttpUtils.register(wrongCode, { ok(Unit) }, error) } is Failure)
        receive()
        // A second claim the same day reaches the error callback with the server's message.
        assertEquals("今日礼包已经领取", (receive() as Failure).message)

        // An unknown token makes the server refuse; userInfo then reaches its error callback.
        DataManager.TOKEN = "refused"
        var answered = false
        // Both callbacks set the same flag, so any answer at all would show.
        HttpUtils.shadowscoksUse(1, true, { answered = true }, { answered = true })
        assertTrue(userInfo() is Failure)
        // the 401 reached neither of shadowscoksUse's callbacks
        assertTrue(!answered && backend.nodesInUse[1].isNullOrEmpty())
    }

    @Test
    fun configAndUserInfo() {
        // A base address nothing listens on proves getApiUrl replaces it with what the backend
        // reports, here API_URL itself.
        HttpConstant.BASE_URL = "http://localhost:1"
        deviceLogin()
        assertEquals(HttpConstant.API_URL, HttpConstant.BASE_URL)
        // config stores CONFIG globally; the banner is a relative path.
        assertEquals("/files/banner.png", DataManager.CONFIG.mainBanner)
        // Before userInfo, WEB_SITE is the config's website unchanged.
        assertEquals(DataManager.CONFIG.website, DataManager.WEB_SITE)
        val user = userInfo()
        // The stored USER_INFO is waited for rather than assumed set when the callback fires.
        waitFor { DataManager.USER_INFO == user }
        // userInfo extends WEB_SITE with superId from the uid and partnerId, so uid 5 would end it
        // with ?superId=5&partnerId=1.
        assertEquals("${DataManager.CONFIG.website}?superId=${DataManager.USER_INFO.uid}&partnerId=1", DataManager.WEB_SITE)
    }

    @Test
    fun plansAndUnpaidOrders() {
        deviceLogin()
        // The backend offers two plans and two payment channels.
        assertEquals(2, (call<List<*>> { ok, error -> HttpUtils.vipList(HashMap(), ok, error) } as List<*>).size)
        assertEquals(2, (call<List<*>> { ok, error -> HttpUtils.channelList(HashMap(), ok, error) } as List<*>).size)
        // createOrder answers with the order number as a plain string.
        val orderNo = call<String> { ok, error -> HttpUtils.createOrder(hashMapOf("vipId" to "2", "channelId" to "1"), ok, error) }
        val order = (call<List<*>> { ok, error -> HttpUtils.orderList(HashMap(), ok, error) } as List<*>).single() as OrderBean
        // The single order keeps plan 2 and its price; state 0 means unpaid.
        assertEquals(listOf(orderNo, 2, "298.00", 0), listOf(order.orderNo, order.vipId, order.price, order.state))
        // An unknown plan id is refused.
        assertTrue(call<String> { ok, error -> HttpUtils.createOrder(hashMapOf("vipId" to "9"), ok, error) } is Failure)
    }

    @Test
    fun helpUsageAndGift() {
        deviceLogin()
        // Page 2 with size 1 returns only the second help entry.
        val help = call<List<*>> { ok, error -> HttpUtils.helpList(hashMapOf("pageNum" to 2, "pageSize" to 1), ok, error) }
        assertEquals("如何续费", ((help as List<*>).single() as HelpBean).title)
        // Reports a usage of 1024, which comes back as usedData.
        call<Unit> { ok, error -> HttpUtils.useData({ ok(Unit) }, error, 1024) }
        receive()
        val user = userInfo() as UserBean
        assertEquals(1024L, user.usedData)
        // The gift sets today's reward flag and grants plan type 1 with an end time.
        assertEquals(listOf(1, 1), listOf(user.isToDayReward, user.vipType))
        assertTrue(user.vipEndTime != null)
    }
}
