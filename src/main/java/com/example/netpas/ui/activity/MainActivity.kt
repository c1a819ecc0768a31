/*
 * Hosts the drawer and the single home page, drives startup and relays VPN state. onCreate
 * registers for events and hooks Core.listener, so each service state is stored and pushed to the
 * home fragment. It then chains getApiUrl, an optional device login, config and userInfo before
 * showing page 0. Page swaps and drawer moves arrive as EventBus events on the main thread, and
 * onDestroy undoes both registrations.
 */
package com.example.netpas.ui.activity

import android.os.Bundle
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.example.netpas.R
import com.example.netpas.event.ChangeMainPage
import com.example.netpas.event.DrawerSwitch
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.fragment.HomeFragment
import com.example.netpas.ui.pop.FeedbackPop
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.toast
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.lxj.xpopup.XPopup
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    /** VPN 服务状态 */
    var connectionState = BaseService.State.Idle

    /**
     * Kept as its own field so the Core listener calls changeState on the same instance that pages
     * shows.
     */
    private val homeFragment = HomeFragment()

    /** 主页面，0 为首页 */
    private val pages = listOf(homeFragment)

    private val drawer by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // Replaces any earlier listener; it is cleared in onDestroy so a destroyed activity stops
        // receiving states.
        Core.listener = {
            connectionState = it
            homeFragment.changeState(it)
        }
        findViewById<android.view.View>(R.id.drawer_feedback).setOnClickListener {
            XPopup.Builder(this).asCustom(FeedbackPop(this)).show()
        }
        // 获取 api 地址 → 无 token 时设备登录 → 配置 → 用户信息 → 首页
        HttpUtils.getApiUrl({
            // An empty TOKEN means no saved session, so a device login with no fields runs first;
            // config follows either way.
            if (DataManager.TOKEN.isEmpty()) HttpUtils.login(HashMap(), { loadConfig() }, { it.toast() }) else loadConfig()
        }, { it.toast() })
    }

    private fun loadConfig() {
        HttpUtils.config({
            // userInfo only starts after config succeeds, and the home page appears only after
            // both; any failure just toasts and leaves the page empty.
            HttpUtils.userInfo({ changePage(ChangeMainPage(0)) }, { it.toast() })
        }, { it.toast() })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePage(event: ChangeMainPage) {
        // event.page indexes pages, so only 0 is valid; replace drops whatever fragment was there.
        supportFragmentManager.beginTransaction().replace(R.id.main_content, pages[event.page]).commit()
        drawer.closeDrawers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun switchDrawer(event: DrawerSwitch) {
        if (event.open) drawer.openDrawer(Gravity.START) else drawer.closeDrawers()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        Core.listener = null
    }
}
