// Stand-in for the app's backend (/netbarcloud/...), which can't be had: a small HTTP server on 127.0.0.1 with the
// endpoints the app calls, working on its own in-memory data seeded from stubs/backend/backend-data.json.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Base64
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class User(val id: Int, var account: String, var password: String, val device: String?) {
    var phone: String? = null
    var email: String? = null
    var vipExpire = 0L
    var points = BigDecimal.ZERO
    var reward = BigDecimal.ZERO
    var giftDays = 0
    var lastSign: LocalDate? = null
    var phToken: String? = null
    var vpnToken: String? = null
    var tokenExpire = 0L
    val subToken = randomHex(16)
    val inviteCode = "U" + (100000 + id)
    fun names() = listOfNotNull(account, phone, email)
}

class Order(val id: Int, val orderNo: String, val userId: Int, val days: Int, val amount: BigDecimal, val pointCard: BigDecimal) {
    var payType = 1
    var payModel: Int? = null
    var paid = false
    val created = System.currentTimeMillis()
    var paidAt = 0L
    var validity = 0L
    var clientSecret: String? = null
}

class Connection(val id: Int, val userId: Int) {
    val started = System.currentTimeMillis()
    var lastSeen = started
    var updates = 0
    var closed = false
}

class Withdrawal(val userId: Int, val amount: BigDecimal, val payAccount: String)

private class Req(val method: String, val path: String, val params: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
    operator fun get(name: String) = params[name]
}

private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

private class StsKey(val secret: String, val token: String, val userId: Int, val expire: Long)

private val random = SecureRandom()
private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
private fun sha256Hex(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

class BackendServer(
    private val port: Int = 0,
    private val signDigest: String,
    dataFile: File = File("stubs/backend/backend-data.json"),
) {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val seed: JsonObject = gson.fromJson(dataFile.readText(Charsets.UTF_8), JsonObject::class.java)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    private val users = mutableListOf<User>()
    private val orders = mutableListOf<Order>()
    private val conns = mutableListOf<Connection>()
    private val codes = mutableMapOf<String, String>()
    private var lastSent: String? = null
    private val pointCards = mutableMapOf<String, BigDecimal>()
    private val sts = mutableMapOf<String, StsKey>()
    private val objects = mutableMapOf<String, ByteArray>()
    private val notices = seed.getAsJsonArray("notices").map { it.asString }.toMutableList()
    private val promotions = seed.getAsJsonArray("promotions").map { it.asJsonObject }.toMutableList()
    private val withdrawals = mutableListOf<Withdrawal>()
    private class Release(val versionNo: Int, val notes: String, val force: Boolean, val apk: ByteArray)
    private var latest: Release? = null
    private val tokenTtl = 30L * 24 * 3600 * 1000

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(): BackendServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        log("listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- for tests (and the start command) ----
    fun lastCode(to: String? = null): String? = synchronized(lock) { if (to == null) lastSent?.let { codes[it] } else codes[to] }
    fun markPaid(orderNo: String): Boolean = synchronized(lock) {
        val o = orders.find { it.orderNo == orderNo && !it.paid } ?: return false
        val u = users.first { it.id == o.userId }
        val pts = o.pointCard.min(u.points)
        u.points -= pts
        settle(o, u)
        true
    }
    fun user(name: String): User? = synchronized(lock) { find(name) }
    fun orders(name: String): List<Order> = synchronized(lock) { find(name)?.let { u -> orders.filter { it.userId == u.id } } ?: emptyList() }
    fun connections(name: String): List<Connection> = synchronized(lock) { find(name)?.let { u -> conns.filter { it.userId == u.id } } ?: emptyList() }
    fun withdrawals(name: String): List<Withdrawal> = synchronized(lock) { find(name)?.let { u -> withdrawals.filter { it.userId == u.id } } ?: emptyList() }
    fun expireSession(name: String) = synchronized(lock) { find(name)?.tokenExpire = 0L }
    fun setVipExpire(name: String, epochMs: Long) = synchronized(lock) { find(name)?.vipExpire = epochMs }
    fun addPointCard(cardCode: String, points: Int) = synchronized(lock) { pointCards[cardCode] = BigDecimal(points) }
    fun addReward(name: String, amount: String) = synchronized(lock) { find(name)?.let { it.reward += BigDecimal(amount) } }
    fun addNotice(text: String) = synchronized(lock) { notices.add(0, text) }
    /** A promotion; with [moduleType] it is listed only to requests for that module (e.g. HOME). */
    fun addPromotion(title: String, content: String, link: String, moduleType: String? = null) = synchronized(lock) {
        promotions.add(0, JsonObject().apply {
            addProperty("title", title); addProperty("content", content); addProperty("awardDay", 1)
            addProperty("redirectLink", link); moduleType?.let { addProperty("moduleType", it) }
        })
    }
    /** Publishes a newer app version; upgrade.do offers it to clients with a lower versionNo. */
    fun release(versionNo: Int, notes: String, force: Boolean, apk: ByteArray) = synchronized(lock) { latest = Release(versionNo, notes, force, apk) }
    fun uploaded(bucketAndKey: String): ByteArray? = synchronized(lock) { objects[bucketAndKey] }
    fun uploadedKeys(): Set<String> = synchronized(lock) { objects.keys.toSet() }

    // ---- keys: the AES keys, derived from the signature digest ----
    private fun derive(prefix: String) = if (signDigest.isEmpty()) "" else sha256Hex(prefix + signDigest).substring(0, 16)
    private val key2 = derive("SS1:")
    private val iv2 = derive("SS2:")
    private val regKey = derive("REGKEY:")
    private val regIv = derive("REGIV:")

    private fun aes(mode: Int, data: ByteArray, key: String, iv: String): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
            doFinal(data)
        }

    private fun hexDecrypt(hex: String?, key: String, iv: String): String? = try {
        val bytes = ByteArray(hex!!.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        String(aes(Cipher.DECRYPT_MODE, bytes, key, iv), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private fun encryptReply(json: Any): String =
        Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, gson.toJson(json).toByteArray(), key2, iv2))

    // ---- HTTP plumbing ----
    /** Test hook: every reply waits this long (a slow network). */
    @Volatile var replyDelayMs = 0L
    /** Test hook: while set, replies wait until it opens. */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null

    private fun handle(ex: HttpExchange) {
        if (replyDelayMs > 0) Thread.sleep(replyDelayMs)
        hold?.await()
        val reply = try {
            val body = ex.requestBody.readBytes()
            val params = mutableMapOf<String, String>()
            parseForm(ex.requestURI.rawQuery, params)
            if (ex.requestHeaders.getFirst("Content-Type")?.contains("x-www-form-urlencoded") == true) {
                parseForm(String(body), params)
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(ex.requestMethod, ex.requestURI.rawPath, params, headers, body)
            synchronized(lock) { route(req) }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "text/plain", (e.toString()).toByteArray())
        }
        log("${ex.requestMethod} ${ex.requestURI.rawPath} -> ${reply.status}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun parseForm(raw: String?, into: MutableMap<String, String>) {
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            into[k] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun log(msg: String) = println("[backend] $msg")

    private fun json(vararg pairs: Pair<String, Any?>) = Reply(200, "application/json; charset=utf-8", gson.toJson(mapOf(*pairs)).toByteArray())
    private fun text(status: Int, type: String, body: String, headers: Map<String, String> = emptyMap()) =
        Reply(status, "$type; charset=utf-8", body.toByteArray(), headers)

    private fun route(r: Req): Reply {
        if (r.method == "PUT") return ossPut(r)
        val p = r.path.trimStart('/')
        val api = if (p.contains("netbarcloud/")) p.substringAfter("netbarcloud/") else null
        if (api != null) {
            val h = routes[api] ?: return text(404, "text/plain", "no such endpoint")
            return h(r)
        }
        return when {
            p.startsWith("sub/") -> subscription(p.removePrefix("sub/"))
            p.startsWith("pay/") -> payPage(p.removePrefix("pay/"))
            p.endsWith("/recharge") -> rechargePage(r)
            p.startsWith("download/") -> latest?.takeIf { p == "download/app-${it.versionNo}.apk" }
                ?.let { Reply(200, "application/vnd.android.package-archive", it.apk) } ?: text(404, "text/plain", "not found")
            else -> text(404, "text/plain", "not found")
        }
    }

    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "open/startImg" to { _ ->
            val img = seed["startImg"].asString
            json("code" to "1000", "message" to "ok", "data" to mapOf("exist" to img.isNotEmpty(), "img" to img))
        },
        "vpn/appRegister2" to { r -> register(hexDecrypt(r["data"], regKey, regIv), device = true) },
        "vpn/appRegister.do" to { r -> register(hexDecrypt(r["data"], key2, iv2), device = false) },
        "vpn/phLogin.do" to { r -> login(r) },
        "vpn/userInfo.do" to { r -> userInfo(r) },
        "vpn/phDownloadUrl.do" to { r ->
            authed(r, 1001) { _ ->
                json("code" to 1000, "message" to "ok", "data" to mapOf("notice" to notices.joinToString("    "), "apploadUrl" to "${baseUrl}download"))
            }
        },
        "open/connection/add" to { r ->
            authed(r, "1001") { u ->
                val c = Connection(conns.size + 1, u.id).also { conns.add(it) }
                json("code" to "1000", "message" to "ok", "data" to mapOf("id" to c.id))
            }
        },
        "open/connection/update" to { r -> connection(r, close = false) },
        "open/connection/close" to { r -> connection(r, close = true) },
        "vpn/airportNode.do" to { r ->
            authed(r, "1001") { u -> json("code" to "1000", "msg" to "ok", "data" to "${baseUrl}sub/${u.subToken}") }
        },
        "vpn/sign.do" to { r ->
            authed(r, "1001") { u ->
                val today = LocalDate.now()
                if (u.lastSign == today) {
                    json("code" to "1002", "message" to "今日已签到")
                } else {
                    val mins = seed["signGiftMinutes"].asInt
                    u.lastSign = today
                    extend(u, mins * 60_000L)
                    json("code" to "1000", "message" to "签到成功", "data" to mapOf("signGiftmins" to mins))
                }
            }
        },
        "vpn/getOssAssumeRoleToken" to { r ->
            authed(r, 1001) { u ->
                val akid = "STS." + randomHex(8)
                val key = StsKey(randomHex(16), randomHex(24), u.id, System.currentTimeMillis() + 3600_000)
                sts[akid] = key
                val creds = mapOf("accessKeyId" to akid, "accessKeySecret" to key.secret, "securityToken" to key.token)
                json(
                    "code" to 1000, "message" to "ok",
                    "data" to mapOf(
                        "requestId" to randomHex(8), "credentials" to creds, "endpoint" to baseUrl,
                        "assumedRoleUser" to mapOf("arn" to "acs:ram::stand-in:role/upload/${u.id}", "assumedRoleId" to "role:${u.id}"),
                    ),
                )
            }
        },
        "vpn/getActivity" to { r -> activities(r) },
        "vpn/upgrade.do" to { r ->
            authed(r, 1001) { _ ->
                val v = latest
                if (v == null || v.versionNo <= (r["versionNo"]?.toIntOrNull() ?: 0)) json("code" to 1002, "message" to "已是最新版本")
                else json("code" to 1000, "message" to "ok", "data" to mapOf(
                    "content" to v.notes, "downloadUrl" to "${baseUrl}download/app-${v.versionNo}.apk", "isForce" to if (v.force) 1 else 0,
                ))
            }
        },
        "vpn/appDataSMSCode.do" to { r ->
            val to = r["phoneNumber"].orEmpty()
            if (!isPhone(to) && !isEmail(to)) json("code" to 1002, "message" to "手机号或邮箱格式错误")
            else if (users.any { it.phone == to || it.email == to }) json("code" to 1003, "message" to "该手机号或邮箱已被绑定")
            else { sendCode(to, "bind"); json("code" to 1000, "message" to "验证码已发送") }
        },
        "vpn/appDataAlter.do" to { r -> bind(r) },
        "vpn/phPwdSMSCode.do" to { r ->
            val to = r["phoneNumber"].orEmpty()
            if (find(to) == null) json("code" to "1003", "message" to "账号不存在")
            else { sendCode(to, "reset"); json("code" to "1000", "message" to "验证码已发送", "data" to null) }
        },
        "vpn/phChangeForget.do" to { r ->
            val name = r["phoneNumber"].orEmpty()
            val u = find(name)
            val pwd = r["newPassword"].orEmpty()
            when {
                u == null -> json("code" to "1003", "message" to "账号不存在")
                pwd.isEmpty() || pwd != r["checkPassword"] -> json("code" to "1004", "message" to "两次密码不一致")
                !useCode(name, r["SMSCode"]) -> json("code" to "1005", "message" to "验证码错误")
                else -> { u.password = pwd; u.tokenExpire = 0; json("code" to "1000", "message" to "修改成功") }
            }
        },
        "vpn/phChangePassword.do" to { r ->
            authed(r, 1001) { u ->
                val pwd = r["newPassword"].orEmpty()
                when {
                    r["oldPassword"] != u.password -> json("code" to 1002, "message" to "原密码错误")
                    pwd.isEmpty() -> json("code" to 1003, "message" to "新密码不能为空")
                    else -> { u.password = pwd; json("code" to 1000, "message" to "修改成功") }
                }
            }
        },
        "vpn/appShareInfo.do" to { r ->
            authed(r, 1001) { u ->
                val url = "${baseUrl}share?code=${u.inviteCode}"
                json("code" to 1000, "message" to "ok", "data" to mapOf("shareInfo" to "邀请码: ${u.inviteCode}", "shareUrl" to "您的专属链接为:$url"))
            }
        },
        "vpn/appDataInfo.do" to { r ->
            authed(r, 1001) { u ->
                json("code" to 1000, "message" to "ok", "data" to mapOf("dataGiftdays" to u.giftDays, "rewardTotalAmount" to u.reward.toPlainString()))
            }
        },
        "vpn/appRewardAmount.do" to { r ->
            authed(r, 1001) { u ->
                val amount = r["rewardAmount"]?.toBigDecimalOrNull()
                val account = r["payAccount"].orEmpty()
                when {
                    amount == null || amount.signum() <= 0 -> json("code" to 1002, "message" to "金额错误")
                    amount > u.reward -> json("code" to 1003, "message" to "已超过可提现金额")
                    account.length < 3 -> json("code" to 1004, "message" to "收款账号错误")
                    else -> { u.reward -= amount; withdrawals.add(Withdrawal(u.id, amount, account)); json("code" to 1000, "message" to "提现已提交") }
                }
            }
        },
        "vpn/getPointCardSurplus.do" to { r ->
            authed(r, "1001") { u -> json("code" to "1000", "message" to "ok", "data" to u.points.setScale(0, RoundingMode.DOWN).toPlainString()) }
        },
        "vpn/pointCardSurplusRecharge.do" to { r ->
            authed(r, "1001") { u ->
                val pts = pointCards.remove(r["cardCode"].orEmpty())
                if (pts == null) json("code" to "1002", "message" to "点卡不存在或已使用")
                else { u.points += pts; json("code" to "1000", "message" to "点卡充值成功") }
            }
        },
        "vpn/phRechargeInfo.do" to { r ->
            authed(r, "1001") { u ->
                val grades = plans().map {
                    val amount = BigDecimal(it["amount"].asString)
                    val days = it["days"].asInt
                    mapOf(
                        "id" to it["id"].asInt, "days" to days, "amount" to amount.toPlainString(), "isUse" to 1,
                        "monthlyAmount" to amount.multiply(BigDecimal(30)).divide(BigDecimal(days), 2, RoundingMode.HALF_UP).toPlainString(),
                        "originalPrice" to it["originalPrice"]?.asString, "templateName" to it["templateName"]?.asString,
                    )
                }
                json("code" to "1000", "message" to "ok", "data" to mapOf(
                    "gradeList" to grades, "customizedProduct" to seed["customizedProduct"].asString, "id" to 1, "templateId" to 1, "userId" to u.id.toString(),
                ))
            }
        },
        "vpn/phPay.do" to { r ->
            authed(r, "1001") { u ->
                val plan = matchPlan(r["totalFee"], r["rechargeDays"])
                val pc = r["pointCard"]?.toBigDecimalOrNull() ?: BigDecimal.ZERO
                when {
                    plan == null -> json("code" to "1002", "message" to "套餐不存在")
                    pc.signum() < 0 || pc > u.points || pc > plan.second -> json("code" to "1003", "message" to "点数不足")
                    else -> {
                        val o = newOrder(u, plan, pc)
                        o.payType = r["payType"]?.toIntOrNull() ?: 1
                        val toPay = (plan.second - pc).toPlainString()
                        json("code" to "1000", "message" to "ok", "data" to mapOf(
                            "outTradeNo" to o.orderNo, "totalFee" to toPay, "rechargeDays" to o.days.toString(), "userId" to u.id.toString(),
                            "payUrl" to "${baseUrl}pay/${o.orderNo}", "payType" to seed.getAsJsonArray("payChannels"),
                        ))
                    }
                }
            }
        },
        "vpn/unionPay.do" to { r ->
            authed(r, "1001") { u ->
                val o = orders.find { it.orderNo == r["outTradeNo"] && it.userId == u.id }
                val model = r["payModel"]?.toIntOrNull()
                val type = r["payType"]?.toIntOrNull()
                val channel = seed.getAsJsonArray("payChannels").map { it.asJsonObject }
                    .find { it["payModel"].asInt == model && it["payType"].asInt == type }
                when {
                    o == null -> json("code" to "1002", "message" to "订单不存在")
                    o.paid -> json("code" to "1003", "message" to "订单已支付")
                    r["totalFee"]?.toBigDecimalOrNull()?.compareTo(o.amount - o.pointCard) != 0 -> json("code" to "1004", "message" to "金额不符")
                    channel == null -> json("code" to "1005", "message" to "支付方式不可用")
                    else -> {
                        o.payModel = model
                        o.payType = if (o.pointCard.signum() > 0) type!! + 3 else type!!
                        json("code" to "1000", "message" to "ok", "data" to mapOf("payUrl" to "${baseUrl}pay/${o.orderNo}", "outTradeNo" to o.orderNo))
                    }
                }
            }
        },
        "vpn/stripePay" to { r ->
            authed(r, 1001) { u ->
                val id = try { gson.fromJson(String(r.body), JsonObject::class.java)?.get("id")?.asInt } catch (e: Exception) { null }
                val plan = plans().find { it["id"].asInt == id }
                if (plan == null) json("code" to 1002, "message" to "套餐不存在", "data" to null)
                else {
                    val o = newOrder(u, plan["days"].asInt to BigDecimal(plan["amount"].asString), BigDecimal.ZERO, "pi_")
                    o.payModel = 7
                    o.clientSecret = "${o.orderNo}_secret_${randomHex(8)}"
                    json("code" to 1000, "message" to "ok", "data" to mapOf("clientSecret" to o.clientSecret))
                }
            }
        },
        "vpn/appPcPointCardPay.do" to { r ->
            authed(r, "1001") { u ->
                val plan = matchPlan(r["totalFee"], r["rechargeDays"])
                when {
                    plan == null -> json("code" to "1002", "message" to "套餐不存在")
                    u.points < plan.second -> json("code" to "1003", "message" to "点数不足")
                    else -> {
                        u.points -= plan.second
                        val o = newOrder(u, plan, plan.second)
                        o.payType = 3
                        settle(o, u)
                        json("code" to "1000", "message" to "支付成功")
                    }
                }
            }
        },
        "vpn/phOrderList.do" to { r ->
            authed(r, "1001") { u ->
                val size = r["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 5
                val page = r["pageno"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val paid = orders.filter { it.userId == u.id && it.paid }.sortedByDescending { it.paidAt }
                val rows = paid.drop((page - 1) * size).take(size).map {
                    mapOf(
                        "id" to it.id, "orderNumber" to it.orderNo, "rechargeDays" to it.days, "payType" to it.payType,
                        "pointCard" to it.pointCard.toPlainString(), "rechargeDate" to fmt(it.paidAt), "rechargeValidity" to fmt(it.validity),
                        "actuallyPaid" to (it.amount - it.pointCard).toPlainString(), "rechargeMoney" to it.amount.toPlainString(),
                    )
                }
                json("code" to "1000", "message" to "ok", "data" to mapOf("rows" to rows, "total" to paid.size))
            }
        },
        "vpn/pcPayStatus.do" to { r ->
            authed(r, "1001") { u ->
                val o = orders.find { it.orderNo == r["outTradeNo"] && it.userId == u.id }
                when {
                    o == null -> json("code" to "1002", "message" to "订单不存在")
                    o.paid -> json("code" to "1000", "message" to "已支付")
                    else -> json("code" to "1003", "message" to "未支付")
                }
            }
        },
    )

    // ---- accounts and sessions ----
    private fun find(name: String?): User? = if (name.isNullOrEmpty()) null else users.find { name in it.names() }

    /** The user of a valid session: phToken (or the token header, for calls that send no phToken) and phoneNumber. */
    private fun session(r: Req): User? {
        val now = System.currentTimeMillis()
        val ph = r["phToken"]
        val u = if (!ph.isNullOrEmpty()) users.find { it.phToken == ph } else users.find { it.vpnToken != null && it.vpnToken == r.headers["token"] }
        if (u == null || u.tokenExpire <= now) return null
        val name = r["phoneNumber"]
        return if (name.isNullOrEmpty() || name in u.names()) u else null
    }

    private fun authed(r: Req, failCode: Any, ok: (User) -> Reply): Reply =
        session(r)?.let(ok) ?: json("code" to failCode, "message" to "登录已失效，请重新登录", "msg" to "登录已失效，请重新登录")

    private fun register(plain: String?, device: Boolean): Reply {
        val o = try { gson.fromJson(plain, JsonObject::class.java) } catch (e: Exception) { null }
            ?: return json("code" to "20001", "message" to "数据无法解密")
        val name = o["androidDevice"]?.asString.orEmpty()
        val pwd = o["password"]?.asString.orEmpty()
        if (name.isEmpty() || pwd.isEmpty()) return json("code" to "20002", "message" to "账号或密码为空")
        if (pwd != o["checkPassword"]?.asString) return json("code" to "20003", "message" to "两次密码不一致")
        val existing = users.find { (device && it.device == name) || name in it.names() }
        if (existing != null) {
            return json("code" to "20062", "message" to if (device) "该设备已注册，请登录" else "账号已存在",
                "data" to if (device) mapOf("phoneNumber" to existing.account, "userid" to existing.id.toString()) else null)
        }
        val u = User(users.size + 1, name, pwd, if (device) name else null)
        extend(u, seed["trialMinutes"].asLong * 60_000L)
        users.add(u)
        log("registered account $name (id ${u.id})")
        val validity = u.vipExpire.toString()
        return json("code" to "10000", "message" to "注册成功", "validityPeriod" to validity, "userid" to u.id.toString(),
            "data" to mapOf("phoneNumber" to u.account, "userid" to u.id.toString(), "validityPeriod" to validity))
    }

    private fun login(r: Req): Reply {
        val name = hexDecrypt(r["phoneNumber"], key2, iv2)
        val pwd = hexDecrypt(r["password"], key2, iv2)
        val u = find(name)
        if (u == null || pwd == null || u.password != pwd) return json("code" to "1001", "message" to "账号或密码错误")
        u.phToken = randomHex(16)
        u.vpnToken = randomHex(16)
        u.tokenExpire = System.currentTimeMillis() + tokenTtl
        return json("code" to "1000", "message" to "登录成功",
            "data" to mapOf("vpnToken" to u.vpnToken, "phToken" to u.phToken, "userId" to u.id.toString()))
    }

    private fun userInfo(r: Req): Reply {
        val u = session(r)
        val reply = if (u == null) {
            mapOf("code" to 401, "msg" to "登录已失效，请重新登录")
        } else {
            val expired = u.vipExpire <= System.currentTimeMillis()
            mapOf("code" to 0, "msg" to "ok", "data" to mapOf(
                "identifier" to u.account, "nickname" to u.account, "identityId" to u.id.toString(), "mobilePhone" to (u.phone ?: u.email),
                "expired" to expired, "vpnExpireTime" to u.vipExpire, "needBuy" to expired, "openVpn" to !expired,
                "isPerfect" to (u.phone == null || u.email == null), "userCommand" to u.inviteCode,
                "productName" to seed["customizedProduct"].asString,
                "userVpnList" to listOf(mapOf("expireTime" to u.vipExpire, "productId" to 1, "productName" to seed["customizedProduct"].asString)),
            ))
        }
        return text(200, "text/plain", encryptReply(reply))
    }

    private fun isPhone(s: String) = Regex("^1\\d{10}$").matches(s)
    private fun isEmail(s: String) = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matches(s)

    private fun sendCode(to: String, what: String) {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[to] = code
        lastSent = to
        log("code for $to ($what): $code")
    }

    private fun useCode(to: String, code: String?): Boolean {
        if (code.isNullOrEmpty() || codes[to] != code) return false
        codes.remove(to)
        return true
    }

    private fun bind(r: Req): Reply {
        val u = session(r.let { Req(it.method, it.path, it.params - "phoneNumber" + ("phoneNumber" to it["vpnAccount"].orEmpty()), it.headers, it.body) })
            ?: return json("code" to 1001, "message" to "登录已失效，请重新登录")
        val to = r["phoneNumber"].orEmpty()
        return when {
            !isPhone(to) && !isEmail(to) -> json("code" to 1002, "message" to "手机号或邮箱格式错误")
            users.any { it !== u && to in it.names() } -> json("code" to 1003, "message" to "该手机号或邮箱已被绑定")
            !useCode(to, r["SMSCode"]) -> json("code" to 1004, "message" to "验证码错误")
            else -> {
                val first = u.phone == null && u.email == null
                if (isPhone(to)) u.phone = to else u.email = to
                if (first) {
                    u.giftDays = seed["bindGiftDays"].asInt
                    extend(u, u.giftDays * 86_400_000L)
                }
                json("code" to 1000, "message" to "绑定成功")
            }
        }
    }

    private fun extend(u: User, ms: Long) {
        u.vipExpire = maxOf(u.vipExpire, System.currentTimeMillis()) + ms
    }

    // ---- plans, orders ----
    private fun plans() = seed.getAsJsonArray("plans").map { it.asJsonObject }

    private fun matchPlan(fee: String?, days: String?): Pair<Int, BigDecimal>? {
        val amount = fee?.toBigDecimalOrNull() ?: return null
        return plans().map { it["days"].asInt to BigDecimal(it["amount"].asString) }
            .find { it.first.toString() == days && it.second.compareTo(amount) == 0 }
    }

    private fun newOrder(u: User, plan: Pair<Int, BigDecimal>, pointCard: BigDecimal, prefix: String = ""): Order {
        val no = prefix + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + (1000 + orders.size)
        return Order(orders.size + 1, no, u.id, plan.first, plan.second, pointCard).also { orders.add(it) }
    }

    private fun settle(o: Order, u: User) {
        extend(u, o.days * 86_400_000L)
        o.paid = true
        o.paidAt = System.currentTimeMillis()
        o.validity = u.vipExpire
        log("order ${o.orderNo} paid: ${u.account} VIP until ${fmt(u.vipExpire)}")
    }

    private fun fmt(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

    // ---- connections, promotions ----
    private fun connection(r: Req, close: Boolean): Reply = authed(r, "1001") { u ->
        val id = try { gson.fromJson(String(r.body), JsonObject::class.java)?.get("id")?.asInt } catch (e: Exception) { null }
        val c = conns.find { it.id == id && it.userId == u.id }
        when {
            c == null -> json("code" to "1002", "message" to "连接不存在")
            c.closed -> json("code" to "1003", "message" to "连接已关闭", "data" to mapOf("id" to c.id))
            else -> {
                c.lastSeen = System.currentTimeMillis()
                if (close) c.closed = true else c.updates++
                json("code" to "1000", "message" to "ok", "data" to mapOf("id" to c.id))
            }
        }
    }

    private fun activities(r: Req): Reply = authed(r, 401) { _ ->
        val size = r["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 5
        val page = r["pageNum"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val client = r["clientTypeArray"] ?: "1"
        val all = promotions.filter { it["moduleType"]?.asString == r["moduleType"] }.mapIndexed { i, it ->
            mapOf(
                "id" to i + 1, "title" to it["title"].asString, "content" to it["content"].asString, "awardDay" to it["awardDay"].asInt,
                "vipRule" to 0, "status" to 1, "redirectLink" to it["redirectLink"].asString.replace("{base}", baseUrl),
                "copyContent" to "", "clientType" to client, "clientTypeArray" to listOf(client), "createTime" to fmt(0),
            )
        }
        val list = all.drop((page - 1) * size).take(size)
        json("code" to 200, "message" to "ok", "data" to mapOf("data" to mapOf("list" to list, "total" to all.size, "pageNum" to page, "pageSize" to size)))
    }

    // ---- pages served outside /netbarcloud ----
    private fun subscription(token: String): Reply {
        val u = users.find { it.subToken == token } ?: return text(404, "text/plain", "unknown subscription")
        if (u.vipExpire <= System.currentTimeMillis()) return text(403, "text/plain", "VIP expired")
        val nodes = seed.getAsJsonArray("nodes").map { it.asJsonObject }
        val names = nodes.map { it["name"].asString }
        val yaml = StringBuilder("mixed-port: 7890\nmode: rule\nlog-level: info\nproxies:\n")
        nodes.forEach { yaml.append("  - ").append(gson.toJson(it)).append('\n') }
        yaml.append("proxy-groups:\n")
        seed.getAsJsonArray("groups").forEach {
            val g = it.asJsonObject.deepCopy()
            val members = g.remove("proxies").asJsonArray.flatMap { m -> if (m.asString == "*") names else listOf(m.asString) }
            g.add("proxies", gson.toJsonTree(members))
            yaml.append("  - ").append(gson.toJson(g)).append('\n')
        }
        yaml.append("rules:\n")
        seed.getAsJsonArray("rules").forEach { yaml.append("  - ").append(gson.toJson(it.asString)).append('\n') }
        val info = "upload=0; download=0; total=${seed["trafficTotal"].asLong}; expire=${u.vipExpire / 1000}"
        return text(200, "text/yaml", yaml.toString(), mapOf("subscription-userinfo" to info))
    }

    private fun payPage(orderNo: String): Reply {
        val o = orders.find { it.orderNo == orderNo } ?: return text(404, "text/html", "<html><body>订单不存在</body></html>")
        val state = if (o.paid) "已支付" else "未支付"
        return text(200, "text/html", "<html><body><h3>订单 $orderNo</h3><p>${o.days} 天 VIP, ¥${(o.amount - o.pointCard).toPlainString()}</p><p>状态: $state</p></body></html>")
    }

    private fun rechargePage(r: Req): Reply {
        val u = users.find { it.phToken == r["c"] && it.tokenExpire > System.currentTimeMillis() && r["a"] in it.names() && it.id.toString() == r["b"] }
            ?: return text(403, "text/html", "<html><body>登录已失效，请重新登录</body></html>")
        val rows = plans().joinToString("") { "<li>${it["days"].asInt} 天 VIP: ¥${it["amount"].asString}</li>" }
        return text(200, "text/html", "<html><body><h3>会员充值</h3><p>账号: ${u.account}</p><p>到期时间: ${fmt(u.vipExpire)}</p><ul>$rows</ul></body></html>")
    }

    /** OSS PutObject: virtual-host (bucket.host/key) or path style (/bucket/key); STS key and token must have been issued here. */
    private fun ossPut(r: Req): Reply {
        val auth = r.headers["authorization"].orEmpty()
        val akid = auth.removePrefix("OSS ").substringBefore(':')
        val key = sts[akid]
        // Only the access key id, its expiry and the security token are checked here; the
        // signature after the colon in the Authorization header is never compared. Real OSS
        // recomputes that signature from the key secret and rejects a PutObject whose signature
        // does not match.
        if (!auth.startsWith("OSS ") || key == null || key.expire < System.currentTimeMillis() || r.headers["x-oss-security-token"] != key.token) {
            return text(403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code><Message>unknown STS key</Message></Error>")
        }
        val host = r.headers["host"].orEmpty().substringBefore(':')
        val path = r.path.trimStart('/')
        val name = if (host.contains('.') && !host.first().isDigit() && host != "localhost") host.substringBefore('.') + "/" + path else path
        objects[URLDecoder.decode(name, "UTF-8")] = r.body
        log("stored object $name (${r.body.size} bytes)")
        val md5 = MessageDigest.getInstance("MD5").digest(r.body).joinToString("") { "%02X".format(it) }
        return Reply(200, "application/xml", ByteArray(0), mapOf(
            "ETag" to "\"$md5\"", "x-oss-request-id" to randomHex(12), "x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(r.body)),
        ))
    }

    private fun crc64(data: ByteArray): Long {
        var crc = -1L
        for (b in data) {
            crc = crc xor (b.toLong() and 0xff)
            repeat(8) { crc = if (crc and 1L != 0L) (crc ushr 1) xor -0x3693a86a2878f0beL else crc ushr 1 }
        }
        return crc.inv()
    }
}

/** Runs the stand-in alone: `backend.BackendServerKt <port> <signDigest> [dataFile]`. */
fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrElse(1) { "" },
        File(args.getOrElse(2) { "stubs/backend/backend-data.json" })).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
