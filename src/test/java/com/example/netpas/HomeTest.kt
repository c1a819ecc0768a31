/*
 * Exercises the home screen end to end: startup and refresh, node choice, the power button's
 * checks, VPN start and stop, mode switching, the plan countdown and expiry stop, the release
 * after closing, the daily gift, and the links and drawer. Helpers read views by id and answer the
 * VPN permission intent. Nodes are selected by posting ChangeSelectedNode and waiting for the VPN
 * profile to be written.
 */
package com.example.netpas

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.netpas.data.bean.NodeBean
import com.example.netpas.data.bean.UserBean
import com.example.netpas.event.ChangeSelectedNode
import com.example.netpas.ui.activity.MainActivity
import com.example.netpas.ui.activity.NodeActivity
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.SpHelper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The resource id the shown drawable came from, so icons compare against R.mipmap ids.
     */
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Data of the next started activity, taking it off the queue; null when nothing was started.
     */
    private fun MainActivity.opened() = shadowOf(this).nextStartedActivity?.dataString

    /** Answers the VPN permission request that the power button made. */
    private fun MainActivity.answerVpnRequest(resultCode: Int) {
        // Feeds the result back for the pending permission intent, as the system dialog would.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, null)
    }

    /** Picks a node as the node screen does, and waits for its profile. */
    private fun selectNode(id: Int) {
        // Clearing first makes the wait below prove that a new profile was written for this node.
        ProfileManager.clear()
        EventBus.getDefault().post(ChangeSelectedNode(NodeBean(id = id)))
        waitFor { ProfileManager.getProfile(DataStore.profileId) != null }
    }

    private fun MainActivity.connect() {
        click(R.id.icon_on_off_home)
        // Grants permission, then waits for the state relayed through Core.listener to reach
        // Connected.
        answerVpnRequest(Activity.RESULT_OK)
        waitFor { connectionState == BaseService.State.Connected }
    }

    /** Prints what the home screen shows: the README's start command runs this test. */
    @Test
    fun startShowsTheHomeScreenAndRefreshes() {
        val main = launchMain()
        // The notice comes from config, so seeing it proves the whole startup chain ran.
        assertEquals("欢迎使用 netpas，每日礼包可领取加速时长", main.text(R.id.tv_marquee))
        // The token from the device login is held in memory and saved on disk alike.
        assertEquals(DataManager.TOKEN, SpHelper.token)
        println("home: ${main.text(R.id.tv_marquee)} | ${main.text(R.id.booster_remand)} | ${main.text(R.id.booster_line)}")
        // Claims the gift on the server only; the screen keeps the old user info until refresh.
        receive()
        main.click(R.id.refresh)
        // The loading dialog is up while refresh waits for userInfo.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Done once the claimed reward is in USER_INFO and the dialog has closed.
        waitFor { DataManager.USER_INFO.isToDayReward == 1 && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun nodeScreenChoosesTheNode() {
        val main = launchMain()
        main.click(R.id.booster_line_layout)
        // The home screen's started intent is taken from the shadow and launched for real.
        val nodes = launch(Robolectric.buildActivity(NodeActivity::class.java, shadowOf(main).nextStartedActivity))
        val list = nodes.findViewById<RecyclerView>(R.id.list)
        // Waits until three rows are bound, then taps the one at position 1.
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Selection finishes NodeActivity at once, and the home line text and VIP icon change from
        // the posted event.
        assertTrue(nodes.isFinishing)
        assertEquals("日本 01", main.text(R.id.booster_line))
        assertEquals(R.mipmap.vip, main.icon(R.id.booster_line_img))
        // The profile is rebuilt with the chosen node's host after the screen updates, hence the
        // wait.
        waitFor { ProfileManager.getProfile(DataStore.profileId)?.host == "jp1.example.com" }
        // The backend then shows node 2 in use, and no other node.
        assertEquals(setOf(2), backend.nodesInUse.keys)
    }

    @Test
    fun powerButtonNeedsPlanNodeAndPermission() {
        val main = launchMain()
        main.click(R.id.icon_on_off_home)
        // The device user starts without a plan, so the first check refuses.
        toastShown("请先开通购买套餐")
        receive()
        // Claiming the gift gives plan time; userInfo publishes it, and the countdown text proves
        // the screen saw it.
        userInfo()
        waitFor { main.text(R.id.booster_remand).startsWith("剩余0天") }
        main.click(R.id.icon_on_off_home)
        // With a plan but no node, the next check refuses.
        toastShown("请选择节点")
        selectNode(1)
        main.click(R.id.icon_on_off_home)
        // Refusing the VPN permission toasts instead of starting.
        main.answerVpnRequest(Activity.RESULT_CANCELED)
        toastShown("权限不足")

        main.connect()
        // Connected shows the waves, the status text, the connected icon and the hot apps list.
        assertTrue(main.findViewById<View>(R.id.wave_img_view2).isShown && main.findViewById<View>(R.id.tv_status).isShown)
        assertEquals(R.mipmap.in_conect_1, main.icon(R.id.icon_on_off_home))
        assertTrue(main.findViewById<View>(R.id.hot_recycler_view).isShown)
        // Connecting records one use of node 1 on the backend.
        assertEquals(1, backend.nodesInUse.getValue(1).size)
        main.click(R.id.icon_on_off_home)
        // Tapping again stops the service, and the backend's use list for node 1 empties.
        waitFor { main.connectionState == BaseService.State.Stopped && backend.nodesInUse.getValue(1).isEmpty() }
        assertTrue(!main.findViewById<View>(R.id.wave_img_view2).isShown)
        assertEquals(R.mipmap.in_connect, main.icon(R.id.icon_on_off_home))
    }

    @Test
    fun modeListRebuildsTheProfile() {
        val main = launchMain()
        selectNode(3)
        // Each mode name is paired with the route its rebuilt profile must carry.
        for ((mode, route) in listOf("全局加速" to "custom-rules-user", "智能加速" to "bypass-lan-china")) {
            main.click(R.id.tv_setting_model)
            val items = ArrayList<View>()
            main.window.decorView.findViewsWithText(items, mode, View.FIND_VIEWS_WITH_TEXT)
            // Several views can carry the mode's text; the last one found is clicked.
            items.last().performClick()
            assertEquals(mode, main.text(R.id.tv_setting_model))
            waitFor { ProfileManager.getProfile(DataStore.profileId)?.route == route }
        }
    }

    @Test
    fun planTimeCountsDownInMinutesAndExpiryStops() {
        val main = launchMain()
        selectNode(1)
        // The plan ends 150 s from now, written in the server's format.
        val end = LocalDateTime.now().plusSeconds(150).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // Setting USER_INFO directly is enough for the screen to start counting down.
        DataManager.USER_INFO = UserBean(vipType = 2, vipEndTime = end)
        waitFor { main.text(R.id.booster_remand).startsWith("剩余0天") }
        val shown = main.text(R.id.booster_remand)
        // 150 s is 2 min 30 s, so the minutes read 2, or 1 once some time has passed.
        assertTrue(shown, shown.matches(Regex("剩余0天0小时[12]分钟\\d+秒")))
        // vipType 2 shows the svip tag.
        assertEquals(R.mipmap.svip, main.icon(R.id.viptag))
        main.connect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Once connected, the countdown moves with looper time.
        assertTrue(main.text(R.id.booster_remand) != shown)
        // Three more minutes pass the end time, so expiry stops the service and the text drops to
        // the zero-minute form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        waitFor { main.connectionState == BaseService.State.Stopped }
        assertEquals("剩余0分钟", main.text(R.id.booster_remand))
    }

    @Test
    fun closedHomeStopsRetryingTheRelease() {
        launchMain()
        selectNode(2)
        // Only the release path fails from here on, and each attempt is counted.
        val releases = failCalls("/api/shadowscoks/use")
        // Closing the activities after node 2 was selected triggers one release call.
        closeActivities()
        waitFor { releases.get() == 1 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Looper and real time are both moved on past 3.5 s, so a retry scheduled in that time
        // would have shown in the count.
        Thread.sleep(3500)
        assertEquals(1, releases.get())
    }

    @Test
    fun giftClaimsOncePerDay() {
        val main = launchMain()
        main.click(R.id.gift_img)
        main.click(R.id.gift_receive)
        toastShown("领取成功")
        // A successful claim closes the popup, so its button is gone.
        assertEquals(null, main.findViewById(R.id.gift_receive))
        // The refresh after claiming must bring both the reward flag and a plan end time.
        waitFor { DataManager.USER_INFO.isToDayReward == 1 && DataManager.USER_INFO.vipEndTime != null }
        main.click(R.id.gift_img)
        // A second tap the same day is refused with the already-claimed message.
        toastShown("今日礼包已经领取")
    }

    @Test
    fun linksAndNotices() {
        val main = launchMain()
        // Kept so the config can be put back at the end, since this test changes it.
        val config = DataManager.CONFIG
        waitFor { main.findViewById<ImageView>(R.id.iv_ad).drawable != null }
        main.click(R.id.booster_kefu)
        // Customer service opens config.onlineService.
        assertEquals(config.onlineService, main.opened())
        main.click(R.id.card_ad)
        // The ad card opens the third comma-separated entry of the backend's privacyPolicy.
        assertEquals("https://example.com/ad", main.opened())
        main.click(R.id.booster_remand)
        // The site opens after a wait, so the started activity is polled for.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(DataManager.WEB_SITE, main.opened())

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        main.click(R.id.mian_left_menu)
        // Robolectric draws nothing, so the drawer's slide is moved on by hand
        waitFor { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // With a single entry there is no ad link, so the tap opens nothing, while the drawer
        // still ends up closed.
        DataManager.CONFIG = config.copy(privacyPolicy = "https://example.com/agreement")
        main.click(R.id.card_ad)
        waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertEquals(null, main.opened())
        // Restores the global config that later tests read.
        DataManager.CONFIG = config
    }
}
