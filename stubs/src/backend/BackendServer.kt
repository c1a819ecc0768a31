// Stand-in for the app's backend API server, which can't be had here: it listens on this machine,
// keeps its state in memory, seeds config, nodes, hot apps, help, plans and channels from
// stubs/backend.json, and serves stubs/files/ and uploads under /files/. Sms codes are printed,
// not sent; nothing pays an order.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class BackendServer private constructor(port: Int) {
    class Refused(val code: Int, message: String) : Exception(message)

    class Account(val uid: Int, var password: String, val deviceId: String?, val partnerId: String?, val superiorId: String?) {
        var vipType = 0
        var vipEnd: LocalDateTime? = null
        var rewardDay: LocalDate? = null
        var usedData = 0L
        val feedback = ArrayList<Map<String, Any?>>()
        val orders = ArrayList<Map<String, Any?>>()
    }

    private val seed = JsonParser.parseString(File("stubs/backend.json").readText()).asJsonObject
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val files = HashMap<String, ByteArray>()
    /** account → the sms code last made for it */
    val codes = HashMap<String, String>()
    /** node id → uids of the users that have it in use */
    val nodesInUse = HashMap<Int, MutableSet<Int>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        File("stubs/files").listFiles()?.forEach { files["/files/${it.name}"] = it.readBytes() }
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = files[path] ?: try {
            Gson().toJson(mapOf("code" to 200, "msg" to "success", "data" to answer(exchange, path)))
        } catch (e: Refused) {
            Gson().toJson(mapOf("code" to e.code, "msg" to e.message))
        }.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange, path: String): Any? {
        val params = HashMap<String, String>()
        exchange.requestURI.rawQuery?.split("&")?.forEach {
            val (key, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
            params[key] = value
        }
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("application/json")) {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject.entrySet()
                .forEach { (key, value) -> if (value.isJsonPrimitive) params[key] = value.asString }
        }
        val account = params["phoneNumber"].orEmpty().ifEmpty { params["email"].orEmpty() }
        when (path) {
            "/baseurl.json" -> return "http://" + exchange.requestHeaders.getFirst("Host")
            "/api/public/sms_code" -> {
                if (account.isEmpty()) throw Refused(400, "请输入手机号或邮箱")
                codes[account] = (100000..999999).random().toString()
                return println("backend: sms code for $account is ${codes[account]}")
            }
            "/api/public/register", "/api/public/forgot_password" -> {
                if (account.isEmpty() || codes.remove(account) != params["smsCode"]) throw Refused(400, "验证码错误")
                if (path.endsWith("forgot_password")) {
                    (accounts[account] ?: throw Refused(400, "账号不存在")).password = params["password"].orEmpty()
                } else if (accounts.putIfAbsent(account, newAccount(params)) != null) {
                    throw Refused(400, "账号已存在")
                }
                return null
            }
            "/api/public/login" -> {
                val user = if (account.isEmpty()) {
                    accounts.getOrPut("device:" + params["deviceId"]) { newAccount(params) }
                } else {
                    accounts[account]?.takeIf { it.password == params["password"] } ?: throw Refused(400, "账号或密码错误")
                }
                return UUID.randomUUID().toString().also { tokens[it] = user }
            }
        }
        val user = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw Refused(401, "登录已失效")
        return when (path) {
            "/api/public/config" -> seed["config"]
            "/api/user/info" -> mapOf(
                "uid" to user.uid,
                "vipType" to user.vipType,
                "vipEndTime" to user.vipEnd?.format(FORMAT),
                "isToDayReward" to if (user.rewardDay == LocalDate.now()) 1 else 0,
                "usedData" to user.usedData,
            )
            "/api/user/use_data" -> {
                user.usedData += params["dataSize"]?.toLong() ?: 0
                null
            }
            "/api/common/receive" -> {
                if (user.rewardDay == LocalDate.now()) throw Refused(400, "今日礼包已经领取")
                user.rewardDay = LocalDate.now()
                val end = user.vipEnd?.takeIf { it.isAfter(LocalDateTime.now()) } ?: LocalDateTime.now()
                user.vipEnd = end.plusMinutes(seed["rewardMinutes"].asLong)
                user.vipType = maxOf(user.vipType, 1)
                null
            }
            "/api/shadowscoks/list" -> page(seed["nodes"].asJsonArray.toList(), params)
            "/api/shadowscoks/use" -> {
                val node = find("nodes", params["nodeId"])
                val users = nodesInUse.getOrPut(node["id"].asInt) { HashSet() }
                if (params["state"] == "true") users.add(user.uid) else users.remove(user.uid)
                node
            }
            "/api/common/upload" -> MultipartReader(exchange.requestBody.source().buffer(), type.substringAfter("boundary=")).use { reader ->
                val part = generateSequence { reader.nextPart() }
                    .firstOrNull { it.headers["Content-Disposition"].orEmpty().contains("name=\"file\"") } ?: throw Refused(400, "没有文件")
                val name = part.headers["Content-Disposition"]!!.substringAfter("filename=\"").substringBefore("\"")
                "/files/${files.size + 1}-$name".also { files[it] = part.body.readByteArray() }
            }
            "/api/feedback/add" -> user.feedback.add(mapOf(
                "id" to user.feedback.size + 1,
                "textContent" to params["textContent"],
                "imgContent" to params["imgContent"],
                "createTime" to LocalDateTime.now().format(FORMAT),
            )).let { null }
            "/api/feedback/list" -> page(user.feedback, params)
            "/api/payment/vip" -> seed["vips"]
            "/api/payment/channel" -> seed["channels"]
            "/api/order/create" -> {
                val vip = find("vips", params["vipId"])
                val orderNo = "NP%d%04d".format(System.currentTimeMillis(), user.orders.size + 1)
                user.orders.add(mapOf(
                    "orderNo" to orderNo,
                    "vipId" to vip["id"],
                    "channelId" to find("channels", params["channelId"])["id"],
                    "price" to vip["price"],
                    "state" to 0,
                    "createTime" to LocalDateTime.now().format(FORMAT),
                ))
                orderNo
            }
            "/api/order/list" -> page(user.orders, params)
            "/api/hot_app/list" -> page(seed["hotApps"].asJsonArray.toList(), params)
            "/api/help/list" -> page(seed["help"].asJsonArray.toList(), params)
            else -> throw Refused(404, "接口不存在")
        }
    }

    private fun newAccount(params: Map<String, String>) =
        Account(accounts.size + 1, params["password"].orEmpty(), params["deviceId"], params["partnerId"], params["superiorId"])

    private fun find(list: String, id: String?) =
        seed[list].asJsonArray.map { it.asJsonObject }.find { it["id"].asString == id } ?: throw Refused(400, "$id 不存在")

    private fun page(list: List<Any>, params: Map<String, String>): List<Any> {
        val size = params["pageSize"]?.toInt() ?: list.size
        return list.drop(((params["pageNum"]?.toInt() ?: 1) - 1) * size).take(size)
    }

    companion object {
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private var running: BackendServer? = null

        /** Starts a fresh server on the port, stopping the one that ran before. */
        fun start(port: Int): BackendServer {
            running?.server?.stop(0)
            return BackendServer(port).also { running = it }
        }
    }
}
