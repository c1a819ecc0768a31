/*
 * Drives the home screen of a proxy client: it shows notices and the plan's remaining time, lets
 * the user pick a routing mode and a node, and starts or stops the shadowsocks service. A
 * one-second poll watches the user's plan end time and restarts a countdown timer whenever it
 * changes; the timer stops the service when it reaches zero. Choosing a node or a mode reports the
 * node to the server through useNode, whose success rebuilds the single stored Profile from the
 * returned node and the current route. Service state changes arrive through changeState, which is
 * ignored until initView has set isInit. The shared companion node and route live beyond any one
 * instance and are cleared in cancel on destroy.
 */
package com.example.netpas.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.example.netpas.R
import com.example.netpas.base.BaseFragment
import com.example.netpas.data.bean.NodeBean
import com.example.netpas.event.ChangeMainPage
import com.example.netpas.event.ChangeSelectedNode
import com.example.netpas.event.DrawerSwitch
import com.example.netpas.http.HttpConstant
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.activity.MainActivity
import com.example.netpas.ui.activity.NodeActivity
import com.example.netpas.ui.pop.GiftPop
import com.example.netpas.ui.pop.HotAppPop
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.SystemUtils
import com.example.netpas.utils.dismissLoading
import com.example.netpas.utils.setVipIcon
import com.example.netpas.utils.showLoading
import com.example.netpas.utils.toast
import com.example.netpas.widget.MarqueeTextview
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.StartService
import com.lxj.xpopup.XPopup

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    /**
     * Created on first use and reused for every Connecting state, so changeState reconfigures the
     * same object each time.
     */
    private val animation: RotateAnimation by lazy { createAnimation() }

    /**
     * 检测剩余分钟计时器
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only at the end of initView; changeState checks it so that it does not touch views
     * before their listeners and content are set up.
     */
    private var isInit = false

    /**
     * Created in initData, so a Connected state must not reach changeState before initData has
     * run.
     */
    private lateinit var hotAppPop: HotAppPop

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is created. A true result shows a toast and a false one does nothing here.
     */
    private val connect: ActivityResultLauncher<Void?> = registerForActivityResult(StartService()) {
        if (it) {
            "权限不足".toast()
        }
    }

    companion object {
        /**
         * Shared across instances: node is the last node the server confirmed, and route is the
         * rule set written into the next Profile useNode builds.
         */
        var node: NodeBean? = null
        var route = "bypass-lan-china"
    }

    override fun layoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initListener() {

    }

    override fun initData() {

        // Must be matched by the unregister in cancel; EventBus refuses a second registration of
        // the same subscriber.
        EventBus.getDefault().register(this)
        refreshVipTime()

        hotAppPop = HotAppPop(requireContext())

    }

    override fun initView() {
        requireView().findViewById<MarqueeTextview>(R.id.tv_marquee).text = DataManager.CONFIG.rollNotice
        if (DataManager.CONFIG.mainBanner != "") {
            Glide.with(this).load(HttpConstant.BASE_URL + DataManager.CONFIG.mainBanner)
                .into(requireView().findViewById(R.id.iv_ad))
        }
        // 侧提
        requireView().findViewById<ImageView>(R.id.mian_left_menu).setOnClickListener {
            EventBus.getDefault().post(DrawerSwitch(true))
        }
        // 客服
        requireView().findViewById<TextView>(R.id.booster_kefu).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.CONFIG.onlineService))
            startActivity(intent)
        }
        // 切换
        requireView().findViewById<LinearLayout>(R.id.booster_line_layout).setOnClickListener {
            startActivity(Intent(context, NodeActivity::class.java))
        }
        // 模式
        requireView().findViewById<TextView>(R.id.tv_setting_model).setOnClickListener {
            XPopup.Builder(context).navigationBarColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.secondColorPrimary
                )
            ).asBottomList(
                null, arrayOf("全局加速", "智能加速")
            ) { _, s ->
                requireView().findViewById<TextView>(R.id.tv_setting_model).text = s
                // The first menu entry selects "custom-rules-user" and the other selects
                // "bypass-lan-china". Re-sending the current node makes useNode rebuild the
                // Profile with the new route.
                route =
                    if (s == "全局加速") "custom-rules-user" else "bypass-lan-china"
                changeNode(ChangeSelectedNode(node))
            }.show()

        }
        // 续费
        requireView().findViewById<TextView>(R.id.booster_remand).setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                remandVip(this@HomeFragment)
            }
        }
        //连接
        requireView().findViewById<ImageView>(R.id.icon_on_off_home).setOnClickListener {

            // Checked first so a running service can always be stopped, even after the plan has
            // expired or no node is set.
            if ((requireContext() as MainActivity).connectionState.canStop) {
                Core.stopService()
                return@setOnClickListener
            }
            // vipSurplusTime stays 0 until the one-second poll has read a later end time, so an
            // unread plan blocks connecting.
            if (vipSurplusTime <= 0) {
                "请先开通购买套餐".toast()
                return@setOnClickListener
            }

            if (node == null) {
                "请选择节点".toast()
                return@setOnClickListener
            }

            connect.launch(null)

        }
        // 签到
        requireView().findViewById<ImageView>(R.id.gift_img).setOnClickListener {
            if (DataManager.USER_INFO.isToDayReward != 0) {
                "今日礼包已经领取".toast()
                return@setOnClickListener
            }
            XPopup.Builder(context).navigationBarColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.secondColorPrimary
                )
            ).asCustom(GiftPop(requireContext())).show()
        }
        requireView().findViewById<CardView>(R.id.card_ad).setOnClickListener {

            // Needs at least three comma-separated parts; for "a,b,c" the third part "c" is opened
            // as a URL, and anything shorter switches the main page to index 0.
            val arr = DataManager.CONFIG.privacyPolicy.split(",")
            if (arr.size < 3) {
                EventBus.getDefault().post(ChangeMainPage(0))
            } else {
                context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arr[2])))
            }

        }
        // 刷新信息
        requireView().findViewById<ImageView>(R.id.refresh).setOnClickListener {
            showLoading()
            // Both the success and the failure callback close the loading dialog; a changed end
            // time is picked up later by the poll in refreshVipTime.
            HttpUtils.userInfo({
                dismissLoading()
            }, {
                dismissLoading()
            })
        }
        isInit = true
    }


    /**
     * Minutes of plan time left, derived from the end time and the current time; zero or less is
     * treated as expired.
     */
    private var vipSurplusTime = 0L

    /** 上次读取的会员到期时间 **/
    private var lastVipEndTime: String? = null
    private var vipEndTimeDisposable: Disposable? = null
    private val retries = CompositeDisposable()

    private fun refreshVipTime() {
        // Polls every second but does work only when the end time differs from the last one read.
        // With a null end time on the first tick both values are null, so nothing happens.
        vipEndTimeDisposable = Observable.interval(1, TimeUnit.SECONDS).subscribe {
            if (lastVipEndTime == DataManager.USER_INFO.vipEndTime) return@subscribe
            lastVipEndTime = DataManager.USER_INFO.vipEndTime
            lastVipEndTime?.let { time ->
                vipSurplusTime =
                    SystemUtils.dateDifferenceToMinute(SystemUtils.stringToDate(time), LocalDateTime.now())
                (requireContext() as MainActivity).runOnUiThread {
                    // The UI thread is used because the interval emits off the main thread and
                    // views can only be changed on the UI thread.
                    if (vipSurplusTime > 0) {
                        countDownTimer()
                    } else {
                        vipSurplusTime = 0
                        countDownTimer?.cancel()
                        requireView().findViewById<TextView>(R.id.booster_remand).text = "剩余0分钟"
                        requireView().findViewById<ImageView>(R.id.viptag).setVipIcon(DataManager.USER_INFO.vipType)
                    }
                }
            }
        }
    }

    /**
     * Cancels any running timer first so that a changed end time never leaves two timers updating
     * the same text.
     */
    private fun countDownTimer() {
        countDownTimer?.cancel()
        // vipSurplusTime is in minutes, so * 60 * 1000 sets the total length in ms. Ticking every
        // 990 ms rather than 1000 keeps ticks just ahead of each whole second, so the shown count
        // does not skip a value.
        countDownTimer = object : CountDownTimer(vipSurplusTime * 60 * 1000, 990) {
            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<TextView>(R.id.booster_remand).text =
                    "剩余${SystemUtils.formatTimeText((millisUntilFinished + 15) / 1000)}"
                requireView().findViewById<ImageView>(R.id.viptag).setVipIcon(DataManager.USER_INFO.vipType)

            }

            override fun onFinish() {
                vipSurplusTime = 0
                // Stops the service once the plan runs out, but only if it is in a state that can
                // be stopped.
                if ((requireContext() as MainActivity).connectionState.canStop) Core.stopService()
                requireView().findViewById<TextView>(R.id.booster_remand).text = "剩余0分钟"
                requireView().findViewById<ImageView>(R.id.viptag).setVipIcon(DataManager.USER_INFO.vipType)
            }
        }.apply {
            start()
        }
    }


    private fun createAnimation(): RotateAnimation {
        return RotateAnimation(0F, 360F)
    }

    /**
     *  根据服务状态更新界面
     */
    fun changeState(state: BaseService.State) {
        if (!isInit) return
        // Connecting starts the spinning wave, Connected stops it and shows the connected icon and
        // status, Stopped hides them; other states leave the screen unchanged.
        when (state) {
            BaseService.State.Connecting -> {
                CoroutineScope(Dispatchers.Main).launch {
                    requireView().findViewById<ImageView>(R.id.wave_img_view1).isVisible = true
                    animation.fillAfter = true
                    animation.repeatCount = Animation.INFINITE
                    animation.duration = 1000
                    animation.interpolator = LinearInterpolator()
                    requireView().findViewById<ImageView>(R.id.wave_img_view1).animation = animation
                    animation.start()
                }
            }
            BaseService.State.Connected -> {
                animation.cancel()
                requireView().findViewById<View>(R.id.wave_img_view2).isVisible = true
                requireView().findViewById<TextView>(R.id.tv_status).isVisible = true
                requireView().findViewById<ImageView>(R.id.icon_on_off_home).setImageResource(R.mipmap.in_conect_1)

                // The recommended-apps popup shows on each Connected state while the flag equals
                // "1".
                if (DataManager.IS_RECOMMEND_APP == "1") {
                    XPopup.Builder(requireContext()).navigationBarColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.secondColorPrimary
                        )
                    ).asCustom(hotAppPop) //加载自定义布局
                        .show()
                }

            }
            BaseService.State.Stopped -> {

                // With no node set the Stopped state changes nothing on screen; otherwise the node
                // is reported as no longer in use before the views are reset.
                node?.let {
                    useNode(it.id, false)
                    requireView().findViewById<ImageView>(R.id.wave_img_view1).setAnimation(null)
                    requireView().findViewById<ImageView>(R.id.wave_img_view1).isGone = true
                    requireView().findViewById<View>(R.id.wave_img_view2).isGone = true

                    requireView().findViewById<TextView>(R.id.tv_status).isGone = true

                    requireView().findViewById<ImageView>(R.id.icon_on_off_home)
                        .setImageResource(R.mipmap.in_connect)
                }
            }
            else -> {}
        }
    }

    /**
     * 上报节点使用状态，失败时 3 秒后重试
     */
    private fun useNode(nodeId: Int, state: Boolean) {
        // A null node or a false state means the node is being released, so only a running service
        // is stopped. Otherwise all stored profiles are cleared and replaced by one built from the
        // returned node and the current route, and that profile becomes the selected one.
        HttpUtils.shadowscoksUse(nodeId, state, { nodeBean ->
            if (nodeBean == null || !state) {
                if ((activity as? MainActivity)?.connectionState?.canStop == true) Core.stopService()
            } else {
                node = nodeBean
                ProfileManager.clear()
                DataStore.profileId = ProfileManager.createProfile(
                    Profile(
                        0,
                        nodeBean.title,
                        nodeBean.url,
                        nodeBean.port,
                        nodeBean.password,
                        nodeBean.algorithm,
                        route
                    )
                ).id

            }
        }, {
            // Failure retries every 3 seconds with no limit until a call succeeds or the screen is
            // destroyed.
            retries.add(Observable.timer(3, TimeUnit.SECONDS).subscribe {
                // Calls itself with the same arguments, so each further failure schedules another
                // retry.
                useNode(nodeId, state)
            })
        })
    }

    /**
     *  切换节点 清除节点 任意状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeNode(changeSelectedNode: ChangeSelectedNode) {
        // A null node skips the label, icon and server report, leaving only the service stop
        // below.
        changeSelectedNode.nodeBean?.let {
            requireView().findViewById<TextView>(R.id.booster_line).text = it.title
            requireView().findViewById<ImageView>(R.id.booster_line_img).setVipIcon(it.vipType)
            useNode(it.id, true)
        }
        // Runs right after useNode is started, so a running service stops before the reply
        // rebuilds the profile; the user then reconnects with the new node or route.
        if ((requireContext() as MainActivity).connectionState.canStop) Core.stopService()


    }

    /**
     * Stops the timer, the poll and queued retries before unregistering, then releases the shared
     * node so that a later instance starts with none selected.
     */
    private fun cancel() {
        countDownTimer?.cancel()
        vipEndTimeDisposable?.dispose()
        retries.dispose()
        EventBus.getDefault().unregister(this)

        // The release report runs after retries is disposed, so a failed release is not retried
        // through it.
        node?.let {
            useNode(it.id, false)
        }
        node = null
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
