/*
 * Stand-in for the plant ERP server, which can't be had here. Tests start it in-process on
 * port 0 and the start command runs it for the app; it serves only the endpoints the app calls,
 * from an in-memory store loaded from seed.json, on the JDK's HttpServer bound to 127.0.0.1.
 * Sign-in is a plain stand-in: the provider page redirects straight back with a code that names
 * a seed user, and the code is exchanged once for a bearer token.
 */
package pro.zaldetra.m1.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/** The seed's collections as mutable org.json structures, plus the sign-in state. */
class Store(val data: JSONObject) {
    private val codes = mutableMapOf<String, String>()   // one-time sign-in code -> user id
    private val tokens = mutableMapOf<String, String>()  // bearer token -> user id
    private val counters = mutableMapOf<String, Int>()

    val settings: JSONObject get() = data.optJSONObject("settings") ?: JSONObject().also { data.put("settings", it) }

    /** The collection's array, created empty so later endpoints need no seed entry to write. */
    fun list(name: String): JSONArray = data.optJSONArray(name) ?: JSONArray().also { data.put(name, it) }

    fun records(name: String): List<JSONObject> = list(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun find(name: String, id: String): JSONObject? = findBy(name, "id", id)

    fun findBy(name: String, key: String, value: String): JSONObject? = records(name).firstOrNull { it.optString(key) == value }

    /** Appends [record], giving it a fresh id ("item_5", "party_5"…) when it has none. */
    fun add(name: String, record: JSONObject, idPrefix: String = singular(name)): JSONObject {
        if (record.optString("id").isBlank()) {
            var n = list(name).length() + 1
            while (find(name, "${idPrefix}_$n") != null) n++
            record.put("id", "${idPrefix}_$n")
        }
        list(name).put(record)
        return record
    }

    fun remove(name: String, id: String): Boolean {
        val a = list(name)
        val i = (0 until a.length()).firstOrNull { a.getJSONObject(it).optString("id") == id } ?: return false
        a.remove(i)
        return true
    }

    /** Document numbers: nextNumber("SO") -> "SO-0001", "SO-0002"… (Latin digits in any locale). */
    fun nextNumber(prefix: String): String {
        val n = (counters[prefix] ?: 0) + 1
        counters[prefix] = n
        return String.format(Locale.ROOT, "%s-%04d", prefix, n)
    }

    /** The next number for [prefix] that no record of [name] holds under [key]; seeded documents hold the first ones. */
    fun freeNumber(name: String, key: String, prefix: String): String {
        while (true) {
            val n = nextNumber(prefix)
            if (findBy(name, key, n) == null) return n
        }
    }

    /** Stock is held per site and item in stockLevels; a missing row is zero. */
    fun stockRow(siteId: String, itemId: String): JSONObject =
        records("stockLevels").firstOrNull { it.optString("siteId") == siteId && it.optString("itemId") == itemId }
            ?: JSONObject().put("siteId", siteId).put("itemId", itemId).put("qty", 0).also { list("stockLevels").put(it) }

    fun move(siteId: String, itemId: String, qty: Double) {
        stockRow(siteId, itemId).let { it.put("qty", it.optDouble("qty", 0.0) + qty) }
    }

    /** An item's stock over all sites. */
    fun stock(itemId: String): Double = records("stockLevels").filter { it.optString("itemId") == itemId }.sumOf { it.optDouble("qty", 0.0) }

    fun newCode(userId: String): String = UUID.randomUUID().toString().also { codes[it] = userId }

    /** A code is usable once; a used or unknown one gives null. */
    fun takeCode(code: String): String? = codes.remove(code)

    /** Issues a token for a user; tests may call it to skip the sign-in pages. */
    fun signIn(userId: String): String = UUID.randomUUID().toString().also { tokens[it] = userId }

    fun userForToken(token: String): JSONObject? = tokens[token]?.let { find("users", it) }

    companion object {
        fun load(): Store {
            val stream = ErpServer::class.java.getResourceAsStream("/seed.json")
                ?: error("seed.json is not on the class path")
            return Store(JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() }))
        }
    }
}

/** The array's objects, or none for a missing array. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** The array's strings, or none for a missing array. */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** A failed request; the handler turns it into `{"message": …}` with [status]. */
class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: JSONObject, val headers: Map<String, String> = emptyMap())

/** One request as a handler sees it: path params from `{id}`, query params and the JSON body. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, private val server: ErpServer) {
    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
    }

    val body: JSONObject by lazy {
        val raw = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (raw.isBlank()) JSONObject()
        else try { JSONObject(raw) } catch (e: Exception) { throw HttpError(400, "صيغة الطلب غير صالحة") }
    }

    fun param(name: String): String = params[name] ?: ""

    /** The signed-in user, or a 401 for endpoints that need one. */
    fun user(): JSONObject = server.currentUser(exchange) ?: throw HttpError(401, "يلزم تسجيل الدخول أولاً")

    /** A required non-blank body field, or a 400 naming it. */
    fun need(field: String): String = body.optString(field).ifBlank { throw HttpError(400, "الحقل $field مطلوب") }
}

class ErpServer(port: Int = 0, val store: Store = Store.load()) {
    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Registers a handler; `{name}` segments of [pattern] become [Call.params]. */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.trim('/').split("/"), handler)
    }

    fun get(pattern: String, handler: (Call) -> Reply) = route("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = route("POST", pattern, handler)

    fun ok(body: JSONObject) = Reply(200, body)
    fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, json(*pairs))
    fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    fun redirect(location: String) = Reply(302, json("location" to location), mapOf("Location" to location))

    /** The user named by `Authorization: Bearer <token>`, or null. */
    fun currentUser(exchange: HttpExchange): JSONObject? {
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Bearer ", ignoreCase = true)) return null
        return store.userForToken(auth.substring(7).trim())
    }

    /** The user as the app's session reads it; companyId falls back to the seed's first company. */
    fun userJson(u: JSONObject): JSONObject = json(
        "id" to u.optString("id"),
        "username" to u.optString("username"),
        "fullName" to u.optString("fullName"),
        "role" to u.optString("role"),
        "roleTitleArabic" to u.optString("roleTitleArabic"),
        "email" to u.optString("email"),
        "companyId" to u.optString("companyId", store.records("companies").firstOrNull()?.optString("id").orEmpty()),
    )

    init {
        server.createContext("/") { ex -> handle(ex) }

        get("/api/auth/providers") { ok(store.settings.optJSONObject("providers") ?: JSONObject()) }

        // The provider's sign-in page: no form, it signs in ?user= (the first seed user by
        // default) and sends the browser straight back to the app.
        get("/api/auth/oauth/{provider}") { c ->
            val back = "com.example.erp://oauth"
            val enabled = store.settings.optJSONObject("providers")?.optBoolean(c.param("provider"), false) ?: false
            val username = c.query["user"]
            val user = if (username.isNullOrBlank()) store.records("users").firstOrNull()
            else store.findBy("users", "username", username)
            when {
                !enabled -> redirect("$back?oauth_error=" + encode("unknown_provider"))
                user == null -> redirect("$back?oauth_error=" + encode("unknown_user"))
                else -> redirect("$back?code=" + encode(store.newCode(user.getString("id"))))
            }
        }

        post("/api/auth/oauth/exchange") { c ->
            val user = store.takeCode(c.body.optString("code"))?.let { store.find("users", it) }
                ?: throw HttpError(400, "رمز الدخول غير صالح أو منتهي الصلاحية")
            ok("token" to store.signIn(user.getString("id")), "user" to userJson(user))
        }

        get("/api/auth/me") { c -> ok("user" to userJson(c.user())) }

        get("/api/public/branding") { c ->
            val id = c.query["companyId"].orEmpty().ifBlank { throw HttpError(400, "معرّف الشركة مطلوب") }
            val co = store.find("companies", id) ?: throw HttpError(404, "الشركة غير موجودة")
            val branding = json("companyId" to id)
            for (key in listOf("name", "nameEn", "logoUrl", "phone", "email", "website", "addressLine", "bio", "printFooterNote")) {
                branding.put(key, co.optString(key, ""))
            }
            ok("branding" to branding)
        }

        accountRoutes()
        commercialRoutes()
        yardRoutes()
        financeRoutes()
        plantRoutes()
        quickRoutes()
        teamRoutes()
        supportRoutes()
    }

    fun start(): ErpServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val parts = ex.requestURI.rawPath.trim('/').split("/").map { decode(it) }
            val matches = routes.mapNotNull { r -> match(r.parts, parts)?.let { r to it } }
            val hit = matches.firstOrNull { it.first.method == ex.requestMethod }
            when {
                hit != null -> synchronized(store) { hit.first.handler(Call(ex, hit.second, this)) }
                matches.isNotEmpty() -> throw HttpError(405, "الطريقة غير مدعومة لهذا المسار")
                else -> throw HttpError(404, "المسار غير موجود: ${ex.requestURI.path}")
            }
        } catch (e: HttpError) {
            Reply(e.status, json("message" to e.message))
        } catch (e: Exception) {
            Reply(500, json("message" to "خطأ داخلي في الخادم: ${e.message}"))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in pattern.zip(path)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }
}

private fun singular(name: String): String =
    if (name.endsWith("ies")) name.dropLast(3) + "y" else name.removeSuffix("s")

private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
