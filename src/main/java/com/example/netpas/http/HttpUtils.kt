/*
 * Wraps each backend call of the app in one RxHttp request whose reply is parsed by ResponseParser
 * and handed to a success or error callback. init must run first: it installs the OkHttp client
 * and the hook that adds the Authorization header from DataManager.TOKEN. Some calls also write
 * shared state for later calls. getApiUrl sets HttpConstant.BASE_URL, login sets the token, config
 * sets DataManager.CONFIG and userInfo sets DataManager.USER_INFO. Both config and userInfo write
 * DataManager.WEB_SITE. Most calls switch their callbacks to the main thread, but useData and
 * fileUpload do not.
 */
package com.example.netpas.http

import com.example.netpas.data.bean.ChannelBean
import com.example.netpas.data.bean.ConfigBean
import com.example.netpas.data.bean.FeedbackBean
import com.example.netpas.data.bean.HelpBean
import com.example.netpas.data.bean.HotAppBean
import com.example.netpas.data.bean.NodeBean
import com.example.netpas.data.bean.OrderBean
import com.example.netpas.data.bean.UserBean
import com.example.netpas.data.bean.VipBean
import com.example.netpas.utils.DataManager
import com.example.netpas.utils.SpHelper
import com.luck.picture.lib.entity.LocalMedia
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.param.Param
import rxhttp.wrapper.param.RxHttp

object HttpUtils {

    /**
     * Configures the RxHttp plugins once for the whole process, so a request built before this
     * runs lacks the shared timeouts and the Authorization header.
     */
    fun init() {
        // callTimeout bounds the whole call at 100 seconds, so a slow connect plus a slow read
        // still ends at that limit rather than adding up to several hundred seconds.
        RxHttpPlugins.init(
            OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .callTimeout(100, TimeUnit.SECONDS)
                .build()
        ).setDebug(false)
            //每个请求都带上token
            .setOnParamAssembly { p: Param<*> ->
                p.addHeader(
                    "Authorization",
                    "Bearer ${DataManager.TOKEN}"
                )
            }
    }

    //获取api地址
    fun getApiUrl(success: (String) -> Unit, error: (String?) -> Unit) {
        // The path has no host of its own, so setDomainToApiIfAbsent supplies the domain the
        // request goes to.
        RxHttp.get("/baseurl.json")
            .setDomainToApiIfAbsent()
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // BASE_URL is written before success runs, so code inside the success callback
                // already sees the new address.
                HttpConstant.BASE_URL = it
                success(it)
            }, {
                // The cause of the failure is dropped; callers only ever get this fixed
                // network-error text.
                error("网络异常,请检查网络")
            })
    }

    //登录
    fun login(params: HashMap<String, String>, success: (String) -> Unit, error: (String?) -> Unit) {
        // Writes straight into the caller's map, so the caller sees deviceId and partnerId added
        // after the call.
        params["deviceId"] = DataManager.DEVICE_ID
        params["partnerId"] = DataManager.PARTNER_ID
        // Only an absent key is filled. A superiorId key the caller put in stays, even if its
        // value is null, as register's String? map allows.
        if (!params.containsKey("superiorId")) {
            params["superiorId"] = DataManager.SUPERIOR_ID
        }

        // postJson sends the map entries as fields of a JSON body. The parsed result is the token
        // string.
        RxHttp.postJson("/api/public/login")
            .addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stored in SpHelper for the next start, and in DataManager.TOKEN, which the
                // Authorization header reads.
                SpHelper.token = it
                DataManager.TOKEN = it
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //注册
    fun register(
        params: HashMap<String, String?>,
        success: () -> Unit,
        error: (String?) -> Unit,
    ) {
        // Adds the same device, partner and superior fields as login, but the server's reply
        // string is discarded and success gets no argument.
        params["deviceId"] = DataManager.DEVICE_ID
        params["partnerId"] = DataManager.PARTNER_ID
        if (!params.containsKey("superiorId")) {
            params["superiorId"] = DataManager.SUPERIOR_ID
        }
        RxHttp.postJson("/api/public/register")
            .addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success()
            }, {
                error("网络异常,请检查网络")
            })
    }

    //忘记密码
    fun forgotPassword(
        params: HashMap<String, String?>,
        success: () -> Unit,
        error: (String?) -> Unit,
    ) {
        // Unlike login and register, no device or partner fields are added; only the caller's map
        // is sent.
        RxHttp.postJson("/api/public/forgot_password")
            .addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success()
            }, {
                error("网络异常,请检查网络")
            })
    }

    //邮箱验证码
    fun smsCode(
        phoneNumber: String,
        email: String,
        success: () -> Unit,
        error: (String?) -> Unit,
    ) {
        // Both phoneNumber and email are always sent, even when one of them is an empty string.
        val params = HashMap<String, String>()
        params.let {
            it["phoneNumber"] = phoneNumber
            it["email"] = email
        }
        RxHttp.postJson("/api/public/sms_code")
            .addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success()
            }, {
                error("网络异常,请检查网络")
            })
    }

    //申请ss
    fun shadowscoksUse(
        nodeId: Int,
        state: Boolean,
        success: (NodeBean) -> Unit,
        error: (String?) -> Unit,
    ) {
        val params = HashMap<String, Any>()
        params.let {
            it["nodeId"] = nodeId
            it["state"] = state
        }
        // On a GET request addAll turns nodeId and state into query parameters, for example
        // nodeId=3&state=true.
        RxHttp.get("/api/shadowscoks/use")
            .addAll(params)
            .asParser(object : ResponseParser<NodeBean>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                // A ParseException with error code "401" ends the call with neither callback run,
                // so the caller is never told it finished.
                if (it is ParseException) {
                    if (it.errorCode == "401") {//token失效时不回调错误
                        return@subscribe
                    }
                }
                // Other failures pass the exception message through, which may be null.
                error(it.message)
            })
    }

    //获取个人信息
    fun userInfo(success: (UserBean) -> Unit, error: (String?) -> Unit) {
        // This is the only call with an explicit subscribeOn, which puts the request on the IO
        // scheduler before results are moved to the main thread.
        RxHttp.get("/api/user/info")
            .asParser(object : ResponseParser<UserBean>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                DataManager.USER_INFO = it
                // Uses whatever DataManager.CONFIG holds at this moment. For example, uid 42 and
                // partner id 7 give "<website>?superId=42&partnerId=7".
                DataManager.WEB_SITE =
                    "${DataManager.CONFIG.website}?superId=${it.uid}&partnerId=${DataManager.PARTNER_ID}"
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //流量上传接口
    fun useData(
        success: () -> Unit,
        error: (String?) -> Unit,
        dataSize: Long = 0L,
    ) {
        val params = HashMap<String, Any>()
        params["dataSize"] = dataSize
        // There is no observeOn here, so success and error run on whatever thread RxHttp delivers
        // on and must not touch views directly. dataSize defaults to 0.
        RxHttp.get("/api/user/use_data")
            .addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .subscribe({
                success()
            }, {
                error("网络异常,请检查网络")
            })
    }

    //系统配置接口
    fun config(success: (ConfigBean) -> Unit, error: (String?) -> Unit) {
        RxHttp.get("/api/public/config")
            .asParser(object : ResponseParser<ConfigBean>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                DataManager.CONFIG = it
                // Sets the plain website. A later userInfo call overwrites it with the version
                // carrying the user and partner query, so the last of the two to finish decides
                // the value.
                DataManager.WEB_SITE = it.website
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //签到/领取奖励
    fun receive(
        success: () -> Unit,
        error: (String?) -> Unit
    ) {
        RxHttp.get("/api/common/receive")
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success()
            }, {
                // Passes the exception message, which may be null, instead of the fixed text the
                // other calls use.
                error(it.message)
            })
    }

    //节点列表
    fun nodeList(
        params: HashMap<String, Any>,
        success: (List<NodeBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        // The caller's map becomes query parameters unchanged; no device or token fields are added
        // to it here.
        RxHttp.get("/api/shadowscoks/list").addAll(params)
            .asParser(object : ResponseParser<List<NodeBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //问题反馈列表
    fun feedbackList(
        params: HashMap<String, Any>,
        success: (List<FeedbackBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        RxHttp.get("/api/feedback/list").addAll(params)
            .asParser(object : ResponseParser<List<FeedbackBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //添加问题反馈
    fun addFeedback(
        params: HashMap<String, String>,
        success: (String) -> Unit,
        error: (String?) -> Unit,
    ) {
        RxHttp.postJson("/api/feedback/add").addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //上传文件,返回以逗号连接的结果
    fun fileUpload(
        localMedias: List<LocalMedia>,
        success: (String) -> Unit,
        error: (String?) -> Unit,
    ) {
        val observableList = ArrayList<Observable<String>>()
        localMedias.forEach {
            // The check looks at path, but the file actually opened is realPath, so a media item
            // with a non-empty path and an empty realPath is still uploaded.
            if (it.path.isNotEmpty()) {
                val uploadImage = RxHttp.postForm("/api/common/upload")
                    .addFile("file", File(it.realPath))
                    .asParser(object : ResponseParser<String>() {})
                // Each upload is built but not started; nothing runs until merge below is
                // subscribed.
                observableList.add(uploadImage)
            }
        }
        // merge emits results in completion order, not list order, so the joined string may not
        // match localMedias. The first failed upload ends the whole chain with an error. An empty
        // list, or one where every path is empty, gives an empty result.
        Observable.merge(observableList)
            .reduce { s1, s2 ->
                "$s1,$s2"
            }.subscribe({
                // reduce folds the results pairwise. For example, "a", "b" and "c" become "a,b",
                // then "a,b,c", and a single upload passes its result through unchanged.
                success(it)
            }, {
                error(it.message)
            }, {
                // This runs only when reduce completes with no value, which happens when no upload
                // was queued.
                success("")
            })
    }

    //订阅列表
    fun vipList(
        params: HashMap<String, Any>,
        success: (List<VipBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        RxHttp.get("/api/payment/vip").addAll(params)
            .asParser(object : ResponseParser<List<VipBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //支付通道列表
    fun channelList(
        params: HashMap<String, Any>,
        success: (List<ChannelBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        // The same GET-and-parse pattern as vipList, but parsed as a list of ChannelBean.
        RxHttp.get("/api/payment/channel").addAll(params)
            .asParser(object : ResponseParser<List<ChannelBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //订单列表
    fun orderList(
        params: HashMap<String, Any>,
        success: (List<OrderBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        // Each failure is reported with the fixed network text, so a server-side rejection cannot
        // be told apart from a lost connection.
        RxHttp.get("/api/order/list").addAll(params)
            .asParser(object : ResponseParser<List<OrderBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //热门应用列表
    fun hotAppList(
        params: HashMap<String, Any>,
        success: (List<HotAppBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        // The result list is passed as parsed, with no filtering or caching in DataManager.
        RxHttp.get("/api/hot_app/list").addAll(params)
            .asParser(object : ResponseParser<List<HotAppBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //帮助中心列表
    fun helpList(
        params: HashMap<String, Any>,
        success: (List<HelpBean>) -> Unit,
        error: (String?) -> Unit,
    ) {
        // The parameters go out as query string entries.
        RxHttp.get("/api/help/list").addAll(params)
            .asParser(object : ResponseParser<List<HelpBean>>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }

    //创建订单
    fun createOrder(
        params: HashMap<String, String>,
        success: (String) -> Unit,
        error: (String?) -> Unit,
    ) {
        // Sent as a JSON body. The server's reply string is passed to success unchanged.
        RxHttp.postJson("/api/order/create").addAll(params)
            .asParser(object : ResponseParser<String>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                success(it)
            }, {
                error("网络异常,请检查网络")
            })
    }
}
