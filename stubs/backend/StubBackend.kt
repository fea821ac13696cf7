/*
 * Stands in for the app's backend (the server behind ApiClient's https://service.example/app/),
 * which cannot be had here. Point the app at it with -Dkatip.api.baseUrl=<url of start()>.
 *
 * It does each endpoint's work from its input and keeps its state in memory while it runs:
 * accounts keyed by phone, SMS codes (logged to stdout instead of sent, and checked), tokens,
 * profiles, uploads (stored and served back), translation history, favorites, common words,
 * referrals, input records. Text-to-speech runs Debian's espeak-ng (voices cmn, ug) and OCR runs
 * Debian's tesseract (chi_sim, uig) on the uploaded image.
 *
 * Plain stand-ins, because no served package does them: machine translation zh<->ug uses the small
 * GLOSSARY below (longest match, unknown parts kept as they are), and speech recognition describes
 * the audio it got (its length read from the m4a/WAV header, and its size).
 *
 * Two conventions the app shares with it: the sensitive-word payload is Base64 of the JSON
 * {"version","timestamp","words"} (algorithm "base64-json", see SensitiveWordsCrypto), and an
 * Aliyun one-tap token is "ali-<phone>".
 */
package stubs.backend

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubBackend {
    private class Account(val id: Int, var phone: String?, var username: String, var avatar: String? = null,
                          var openid: String? = null, var referrerId: Int? = null, var registrationId: String? = null)
    private class Record(val id: Int, val userId: Int, val word: String, val resultWord: String, val from: String,
                         val to: String, var favorited: Int = 1, val createdAt: String = Instant.now().toString(),
                         var updatedAt: String = createdAt)
    private class Phrase(val id: Int, val userId: Int, var word: String, var keyword: String)

    private val server = MockWebServer()
    private val files = File(System.getProperty("java.io.tmpdir"), "katip-stub-${UUID.randomUUID()}").apply { mkdirs() }
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Int>()
    private val smsCodes = mutableMapOf<String, String>()
    private val records = mutableListOf<Record>()
    private val phrases = mutableListOf<Phrase>()
    private val inputRecords = mutableListOf<Pair<Int?, String>>()
    private var nextId = 1
    lateinit var baseUrl: String
        private set

    /** The update on offer: version 1.0.14, an APK-shaped zip made at start and served with its md5. */
    val latestVersion = "1.0.14"
    private lateinit var apkMd5: String

    fun start(): StubBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubBackend) {
                try {
                    handle(request)
                } catch (e: Exception) {
                    fail(500, e.message ?: e.toString())
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = server.url("/").toString()
        val apk = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"com.talvirix.keyboard\" android:versionName=\"$latestVersion\"/>".toByteArray())
            }
        }.toByteArray()
        File(files, "katip-$latestVersion.apk").writeBytes(apk)
        apkMd5 = md5(apk)
        listOf("splash" to 0x2E86DE, "ad1" to 0xE67E22, "ad2" to 0x27AE60, "promo" to 0x8E44AD).forEach { (name, rgb) ->
            val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
            ImageIO.write(image, "png", File(files, "$name.png"))
        }
        return this
    }

    fun shutdown() {
        server.shutdown()
        files.deleteRecursively()
    }

    /** The last SMS code "sent" to a phone (what a person would read on the phone). */
    @Synchronized
    fun lastSmsCode(phone: String): String? = smsCodes[phone]

    // ==================== routing ====================

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trimStart('/')
        val query = { name: String -> url.queryParameter(name) }
        val body: JsonObject by lazy { Json.parseToJsonElement(request.body.readUtf8().ifBlank { "{}" }).jsonObject }
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.let { id -> accounts.firstOrNull { it.id == id } }
        val me = { user ?: throw Unauthorized() }
        return try {
            // Files are routed by their first segment, and a trailing number is the {id} parameter.
            val route = request.method + " " + when (val top = path.substringBefore('/')) {
                "files", "public", "legal" -> "$top/*"
                else -> path.replace(Regex("/\\d+$"), "/{id}")
            }
            val id = { path.substringAfterLast('/').toInt() }
            when (route) {
                "GET files/*" -> serveFile(path.removePrefix("files/"))
                "GET public/*" -> serveFile(path.removePrefix("public/"))
                "GET legal/*" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><h1>${path.removePrefix("legal/")}</h1><p>Katip</p></body></html>")

                "POST auth/send-code" -> sendCode(body.str("phone"))
                "POST auth/login" -> login(body.str("phone"), body.str("code"), body.strOrNull("inviteCode"))
                "POST auth/wechat-login-by-code" -> wechatLoginByCode(body.str("code"))
                "POST auth/wx-login" -> wxLogin(body)
                "POST auth/ali-phone-login" -> aliPhoneLogin(body.str("code"), body.strOrNull("inviteCode"))
                "POST auth/wechat-bind-by-code" -> me().let { it.openid = openidOf(body.str("code")); ok(session(it)) }
                "GET user/info" -> me().let { it.registrationId = query("registrationId"); ok(session(it)) }
                "POST user/bind-phone" -> bindPhone(me(), body.str("phone"), body.str("code"))
                "POST user/cancel" -> cancel(me(), body.str("code"))
                "POST user/profile" -> me().let { u ->
                    body.strOrNull("username")?.let { u.username = it }
                    // An uploaded file's path is kept as the URL this server serves it at.
                    body.strOrNull("avatar")?.let { u.avatar = if (it.startsWith("/")) baseUrl + it.drop(1) else it }
                    ok(session(u))
                }
                "POST upload" -> upload(request)

                "GET invite/info" -> me().let { u ->
                    ok(obj("inviteCode" to inviteCodeOf(u), "referralCount" to accounts.count { it.referrerId == u.id },
                        "hasReferrer" to (u.referrerId != null)))
                }
                "POST invite/bind" -> bindReferrer(me(), body.str("inviteCode"))
                "GET invite/referrals" -> me().let { u ->
                    page(accounts.filter { it.referrerId == u.id }, query("page")!!.toInt() - 1, query("pageSize")!!.toInt()) {
                        obj("id" to it.id, "username" to it.username, "avatar" to it.avatar)
                    }
                }

                "GET system/config" -> ok(obj("copyright" to "© Katip", "icpNumber" to "ICP-0000", "policeNumber" to "0000",
                    "officialWebsite" to baseUrl, "userAgreement" to "${baseUrl}legal/user-agreement.html",
                    "userPrivacy" to "${baseUrl}legal/privacy.html", "thirdPartySdk" to "${baseUrl}legal/third-party-sdk.html"))
                "GET splash" -> ok(obj("imageUrl" to "${baseUrl}files/splash.png"))
                "GET app/update" -> if (query("versionCode")!!.toInt() >= 14) ok(null) else ok(obj(
                    "latestVersion" to latestVersion, "latestVersionCode" to 14, "forceUpdate" to false,
                    "updateLog" to "修复问题", "downloadUrl" to "${baseUrl}files/katip-$latestVersion.apk",
                    "fileSize" to File(files, "katip-$latestVersion.apk").length(), "md5" to apkMd5))
                "GET home/ads" -> ok(JsonArray(listOf(
                    obj("id" to 1, "coverUrl" to "${baseUrl}files/ad1.png", "type" to 1, "targetUrl" to "${baseUrl}legal/ad.html"),
                    obj("id" to 2, "coverUrl" to "${baseUrl}files/ad2.png", "type" to 2, "targetUrl" to "pages/index/index",
                        "appId" to "wx0000", "originalId" to "gh_000000000000"))))
                "GET app/promotions" -> ok(JsonArray(listOf(obj("id" to 1,
                    "name" to if (query("lang") == "ug") "تەرجىمە" else "翻译", "coverUrl" to "${baseUrl}files/promo.png",
                    "type" to 2, "targetUrl" to "pages/index/index", "originalId" to "gh_000000000000", "status" to 1,
                    "sortOrder" to 1, "createdAt" to Instant.now().toString(), "updatedAt" to Instant.now().toString()))))
                "GET example" -> ok(obj("id" to 1, "name" to "example", "description" to "served by the stand-in backend"))

                "POST tts" -> tts(body.str("text"), body.int("id"))
                "GET sensitive-words" -> ok(obj("algorithm" to "base64-json", "payload" to Base64.getEncoder().encodeToString(
                    obj("version" to 1, "timestamp" to System.currentTimeMillis(),
                        "words" to JsonArray(SENSITIVE_WORDS.map { JsonPrimitive(it) })).toString().toByteArray())))
                "POST asr" -> ok(obj("text" to describeAudio(body.str("from"), body.str("audioBase64"))))

                "GET ime/hot-words" -> {
                    val keyword = query("keyword")!!.lowercase()
                    val words = HOT_WORDS[query("languageCode")].orEmpty().filter { it.first.startsWith(keyword) }
                    page(words, query("page")!!.toInt() - 1, query("limit")!!.toInt()) { (k, w) ->
                        obj("id" to w.hashCode(), "word" to w, "keyword" to k, "isDeleted" to 1)
                    }
                }
                "GET user-words/by-keyword" -> me().let { u ->
                    val keyword = query("keyword")!!.lowercase()
                    page(phrases.filter { it.userId == u.id && it.keyword.lowercase().startsWith(keyword) },
                        query("current")!!.toInt() - 1, query("size")!!.toInt()) { JsonObject(phraseJson(it) + ("isDeleted" to JsonPrimitive(1))) }
                }
                "POST ime/input-records" -> {
                    inputRecords += user?.id to "${body.str("source")}/${body.str("action")}: ${body.str("text")}"
                    ok(obj("count" to inputRecords.size))
                }

                "GET user-words" -> me().let { u ->
                    page(phrases.filter { it.userId == u.id }.reversed(), query("page")!!.toInt(), query("size")!!.toInt(), ::phraseJson)
                }
                "POST user-words" -> me().let { u ->
                    Phrase(nextId++, u.id, body.str("word"), body.str("keyword")).also { phrases += it }.let { ok(phraseJson(it)) }
                }
                "POST user-words/update" -> phraseOf(me(), body.int("id")).let {
                    it.word = body.str("word"); it.keyword = body.str("keyword"); ok(phraseJson(it))
                }
                "GET user-words/{id}" -> ok(phraseJson(phraseOf(me(), id())))
                "DELETE user-words/{id}" -> phrases.remove(phraseOf(me(), id())).let { ok(null) }

                "POST translation/create" -> ok(recordJson(translate(me(), body.str("from"), body.str("to"), body.str("text"))))
                "POST translation/asr-create" -> me().let { u ->
                    ok(recordJson(translate(u, body.str("from"), body.str("to"), describeAudio(body.str("from"), body.str("audioBase64")))))
                }
                "POST translation/ocr-create" -> me().let { u ->
                    val image = File(files, body.str("path").removePrefix("/public/"))
                    if (!image.isFile) return fail(404, "图片不存在")
                    val text = ocr(image, body.str("from"))
                    if (text.isBlank()) fail(400, "未识别到文字") else ok(recordJson(translate(u, body.str("from"), body.str("to"), text)))
                }
                "GET translation/list" -> me().let { u ->
                    page(records.filter { it.userId == u.id }.reversed(), query("page")!!.toInt() - 1, query("pageSize")!!.toInt(), ::recordJson)
                }
                "GET translation/favorites" -> me().let { u ->
                    page(records.filter { it.userId == u.id && it.favorited == 2 }.reversed(),
                        query("page")!!.toInt() - 1, query("pageSize")!!.toInt(), ::recordJson)
                }
                "POST translation/delete" -> records.remove(recordOf(me(), body.int("id"))).let { ok(null) }
                "POST translation/favorite" -> recordOf(me(), body.int("id")).let {
                    it.favorited = if (it.favorited == 2) 1 else 2
                    it.updatedAt = Instant.now().toString()
                    ok(recordJson(it))
                }
                "POST translation/clear" -> me().let { u -> records.removeAll { it.userId == u.id }; ok(null) }
                else -> fail(404, "no such endpoint: ${request.method} $path", http = 404)
            }
        } catch (e: Unauthorized) {
            fail(401, "请先登录", http = 401)
        } catch (e: NotFound) {
            fail(404, "记录不存在")
        }
    }

    private class Unauthorized : Exception()
    private class NotFound : Exception()

    // ==================== accounts ====================

    private fun sendCode(phone: String): MockResponse {
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) return fail(400, "手机号格式不正确")
        val code = (100000..999999).random().toString()
        smsCodes[phone] = code
        println("[stub backend] SMS to $phone: verification code $code")
        return ok(null, "验证码已发送")
    }

    /** A code is good once; a wrong one leaves it in place for another try. */
    private fun checkCode(phone: String, code: String): Boolean =
        (smsCodes[phone] == code).also { if (it) smsCodes.remove(phone) }

    private fun login(phone: String, code: String, inviteCode: String?): MockResponse {
        if (!checkCode(phone, code)) return fail(400, "验证码错误")
        return ok(session(accountFor(phone, inviteCode)))
    }

    private fun aliPhoneLogin(token: String, inviteCode: String?): MockResponse {
        val phone = token.removePrefix("ali-")
        if (!token.startsWith("ali-") || !Regex("^1[3-9]\\d{9}$").matches(phone)) return fail(400, "一键登录失败")
        return ok(session(accountFor(phone, inviteCode)))
    }

    /** The WeChat code stands for one WeChat user: the same code always gives the same openid. */
    private fun openidOf(code: String) = "o" + md5(code.toByteArray()).take(20)

    private fun wechatLoginByCode(code: String): MockResponse {
        val openid = openidOf(code)
        val account = accounts.firstOrNull { it.openid == openid }
        return if (account != null) ok(session(account, "register" to false, "hasPhone" to (account.phone != null), "openid" to openid))
        else ok(obj("register" to true, "hasPhone" to false, "openid" to openid, "nickname" to "微信用户", "avatar" to null))
    }

    private fun wxLogin(body: JsonObject): MockResponse {
        val phone = body.str("phone")
        if (!checkCode(phone, body.str("smsCode"))) return fail(400, "验证码错误")
        val account = accountFor(phone, body.strOrNull("inviteCode"))
        account.openid = body.str("openid")
        body.strOrNull("nickname")?.let { account.username = it }
        body.strOrNull("avatar")?.let { account.avatar = it }
        return ok(session(account))
    }

    private fun bindPhone(user: Account, phone: String, code: String): MockResponse {
        if (!checkCode(phone, code)) return fail(400, "验证码错误")
        if (accounts.any { it.phone == phone && it !== user }) return fail(400, "该手机号已被其他账号绑定")
        user.phone = phone
        return ok(session(user))
    }

    private fun cancel(user: Account, code: String): MockResponse {
        val phone = user.phone ?: return fail(400, "请先绑定手机号")
        if (!checkCode(phone, code)) return fail(400, "验证码错误")
        accounts.remove(user)
        tokens.values.removeAll { it == user.id }
        records.removeAll { it.userId == user.id }
        phrases.removeAll { it.userId == user.id }
        return ok(null, "账号已注销")
    }

    private fun accountFor(phone: String, inviteCode: String?): Account =
        accounts.firstOrNull { it.phone == phone } ?: Account(nextId++, phone, "用户" + phone.takeLast(4)).also { account ->
            account.referrerId = accounts.firstOrNull { inviteCodeOf(it) == inviteCode }?.id
            accounts += account
        }

    private fun session(user: Account, vararg extra: Pair<String, Any?>): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return obj("token" to token, "user" to obj("id" to user.id, "username" to user.username, "avatar" to user.avatar,
            "phone" to user.phone, "openid" to user.openid), *extra)
    }

    private fun inviteCodeOf(user: Account) = "K" + user.id.toString().padStart(5, '0')

    private fun bindReferrer(user: Account, code: String): MockResponse {
        if (user.referrerId != null) return fail(400, "已绑定推荐人")
        val referrer = accounts.firstOrNull { inviteCodeOf(it) == code.trim().uppercase() } ?: return fail(400, "邀请码不存在")
        if (referrer === user) return fail(400, "不能绑定自己的邀请码")
        user.referrerId = referrer.id
        return ok(null, "绑定成功")
    }

    // ==================== files, TTS, OCR, ASR ====================

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val ext = Regex("filename=\"[^\"]*\\.(\\w+)\"").find(disposition)?.groupValues?.get(1) ?: "bin"
                val name = "uploads/${UUID.randomUUID()}.$ext"
                File(files, name).apply { parentFile.mkdirs() }.writeBytes(part.body.readByteArray())
                return ok(obj("url" to "${baseUrl}public/$name", "path" to "/public/$name"))
            }
        }
        return fail(400, "缺少文件")
    }

    private fun serveFile(name: String): MockResponse {
        val file = File(files, name).canonicalFile
        if (!file.path.startsWith(files.canonicalPath) || !file.isFile) return fail(404, "not found", http = 404)
        val type = when (file.extension) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "wav" -> "audio/wav"
            "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun tts(text: String, id: Int): MockResponse {
        if (text.isBlank()) return fail(400, "文本为空")
        val voice = if (text.any { it in '\u0600'..'\u06FF' }) "ug" else "cmn"
        val name = "tts/$id-${UUID.randomUUID()}.wav"
        val out = File(files, name).apply { parentFile.mkdirs() }
        run("espeak-ng", "-v", voice, "-w", out.path, text)
        return if (out.length() > 44) ok(obj("url" to "${baseUrl}files/$name")) else fail(500, "语音合成失败")
    }

    private fun ocr(image: File, from: String): String =
        run("tesseract", image.path, "stdout", "-l", if (from == "zh") "chi_sim" else "uig").trim()

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        process.waitFor(60, TimeUnit.SECONDS)
        return output
    }

    /** Stand-in speech recognition: says how long the recording is and how big. */
    private fun describeAudio(from: String, audioBase64: String): String {
        val bytes = Base64.getMimeDecoder().decode(audioBase64)
        val seconds = durationSeconds(bytes)
        val length = if (seconds != null) "%.1f".format(seconds) else "?"
        return if (from == "zh") "录音 $length 秒，${bytes.size} 字节" else "ئاۋاز $length سېكۇنت، ${bytes.size} بايت"
    }

    /** From the mvhd box of an m4a/mp4, or the header of a PCM WAV file. */
    private fun durationSeconds(bytes: ByteArray): Double? {
        val buffer = ByteBuffer.wrap(bytes)
        val mvhd = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
        if (mvhd >= 0 && bytes.size > mvhd + 28) {
            val v1 = bytes[mvhd + 4].toInt() == 1
            val scale = buffer.getInt(mvhd + if (v1) 24 else 16).toDouble()
            val duration = if (v1) buffer.getLong(mvhd + 28).toDouble() else buffer.getInt(mvhd + 20).toUInt().toDouble()
            return if (scale > 0) duration / scale else null
        }
        if (bytes.size > 44 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF") {
            val byteRate = buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(28)
            return if (byteRate > 0) (bytes.size - 44).toDouble() / byteRate else null
        }
        return null
    }

    // ==================== translation ====================

    private fun translate(user: Account, from: String, to: String, text: String): Record {
        val result = if (from == "zh") translateZhToUg(text) else translateUgToZh(text)
        return Record(nextId++, user.id, text, result, from, to).also { records += it }
    }

    private fun translateZhToUg(text: String): String {
        val words = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val match = GLOSSARY.keys.filter { text.startsWith(it, i) }.maxByOrNull { it.length }
            if (match != null) { words += GLOSSARY.getValue(match); i += match.length } else {
                if (!text[i].isWhitespace()) words += text[i].toString()
                i++
            }
        }
        return words.joinToString(" ")
    }

    private fun translateUgToZh(text: String): String {
        val reverse = GLOSSARY.entries.associate { (zh, ug) -> ug to zh }
        return text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("") { word ->
            val bare = word.trimEnd('؟', '!', '.', '،', '?')
            (reverse[bare] ?: bare) + word.removePrefix(bare)
        }
    }

    // ==================== helpers ====================

    private fun phraseOf(user: Account, id: Int) = phrases.firstOrNull { it.id == id && it.userId == user.id } ?: throw NotFound()
    private fun recordOf(user: Account, id: Int) = records.firstOrNull { it.id == id && it.userId == user.id } ?: throw NotFound()

    private fun phraseJson(p: Phrase) = obj("id" to p.id, "word" to p.word, "keyword" to p.keyword)

    private fun recordJson(r: Record) = obj("createdAt" to r.createdAt, "updatedAt" to r.updatedAt, "id" to r.id,
        "userId" to r.userId, "word" to r.word, "resultWord" to r.resultWord, "originalLang" to r.from,
        "targetLang" to r.to, "originalTts" to null, "targetTts" to null, "isFavorited" to r.favorited)

    /** page counts from 0 here; callers whose API counts from 1 pass page - 1. */
    private fun <T> page(items: List<T>, page: Int, size: Int, json: (T) -> JsonObject): MockResponse =
        ok(obj("list" to JsonArray(items.drop(page.coerceAtLeast(0) * size).take(size).map(json)), "total" to items.size))

    private fun ok(data: JsonElement?, message: String = "success") =
        respond(200, obj("code" to 200, "message" to message, "data" to data, "success" to true))

    private fun fail(code: Int, message: String, http: Int = 200) =
        respond(http, obj("code" to code, "message" to message, "data" to null, "success" to false))

    private fun respond(http: Int, body: JsonObject) =
        MockResponse().setResponseCode(http).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun JsonObject.str(key: String) = strOrNull(key) ?: throw IllegalArgumentException("missing $key")
    private fun JsonObject.strOrNull(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String) = get(key)!!.jsonPrimitive.content.toInt()

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is JsonElement -> v
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })

        val SENSITIVE_WORDS = listOf("赌博", "毒品", "诈骗")

        /** zh -> ug, the stand-in translation's whole vocabulary. */
        val GLOSSARY = mapOf(
            "你好" to "ياخشىمۇسىز", "谢谢" to "رەھمەت", "再见" to "خەير خوش", "我" to "مەن", "你" to "سىز",
            "他" to "ئۇ", "我们" to "بىز", "是" to "بولىدۇ", "学生" to "ئوقۇغۇچى", "老师" to "ئوقۇتقۇچى",
            "学校" to "مەكتەپ", "朋友" to "دوست", "今天" to "بۈگۈن", "明天" to "ئەتە", "喜欢" to "ياخشى كۆرىمەن",
            "吃饭" to "تاماق يېيىش", "水" to "سۇ", "书" to "كىتاب", "中国" to "جۇڭگو", "新疆" to "شىنجاڭ",
            "翻译" to "تەرجىمە", "键盘" to "كۇنۇپكا تاختىسى", "好" to "ياخشى", "的" to "نىڭ",
        )

        /** Hot words per language code: (keyword, word). The server matches keywords by prefix. */
        val HOT_WORDS = mapOf(
            "chinese" to listOf("nihao" to "你好", "nihaoma" to "你好吗", "xiexie" to "谢谢", "zaijian" to "再见", "fanyi" to "翻译"),
            "uyghur" to listOf("yaxshi" to "ياخشى", "yaxshimusiz" to "ياخشىمۇسىز", "rehmet" to "رەھمەت",
                // the keyboard asks with the Uyghur letters as typed
                "رەھمەت" to "رەھمەت سىزگە"),
        )
    }
}
