/*
 * Wraps the app's HTTP calls to one configurable server. Each public method builds a request, runs
 * it on Dispatchers.IO through one shared OkHttp client, and turns the JSON reply into app models
 * wrapped in Result, with Arabic user-facing messages on failure. The server address, the sign-in
 * token, the cached company branding and a push device token live in one private SharedPreferences
 * file. The client's interceptor reads the token from that file on every call, so a sign-in takes
 * effect on the very next request. Most methods share the success and error path in jsonCall and
 * getList, a few repeat it inline, and some hand the work to helper objects that receive this
 * client; one process-wide instance comes from getInstance.
 */
package pro.zaldetra.m1.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import pro.zaldetra.m1.BuildConfig
import pro.zaldetra.m1.config.BrandConfig
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Holds no Context of its own: the constructor parameter is used only to reach the
 * application-level preferences, so a client kept in the companion does not hold on to an
 * Activity.
 */
class ApiClient(context: Context) {
    /**
     * Properties backed by this file are read afresh on each access, so a value written through
     * baseUrl, authToken or saveBranding reaches the next request without rebuilding anything;
     * apply() writes to disk in the background while the in-memory copy changes at once. The
     * base_url setter trims spaces and every trailing slash, so a server typed with a trailing '/'
     * still joins paths such as /api/auth/me with a single slash.
     */
    private val prefs = context.applicationContext.getSharedPreferences("zaldetra_api", Context.MODE_PRIVATE)

    /** The server setting: the sign-in screen shows and edits it. */
    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: BuildConfig.DEFAULT_BASE_URL
        set(value) = prefs.edit().putString("base_url", value.trim().trimEnd('/')).apply()

    /**
     * Null or blank means signed out, and the interceptor then sends no Authorization header.
     * Setting null passes null to putString, which SharedPreferences treats as removing the key.
     */
    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(value) = prefs.edit().putString("auth_token", value).apply()

    // No call sets an auth header of its own: the signed-in token rides on every request here.
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = authToken
            val req = chain.request()
            // Adds the header on a copy of the request and leaves the original as it was. Example:
            // token "abc" gives "Authorization: Bearer abc", while an empty string, as stored
            // after a sign-in reply with no token, sends the request unchanged.
            chain.proceed(if (token.isNullOrBlank()) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    /**
     * Restored once, at construction, from the JSON that saveBranding wrote. A missing key gives
     * null, and a corrupt string is swallowed and also gives null instead of failing construction.
     * Fields missing from the saved object come back as empty strings through optString. Later
     * assignments change only memory; only saveBranding persists.
     */
    var currentBranding: CompanyBranding? = prefs.getString("branding", null)?.let { saved ->
        try {
            val j = JSONObject(saved)
            CompanyBranding(
                companyId = j.optString("companyId"), name = j.optString("name"), nameEn = j.optString("nameEn"),
                logoUrl = j.optString("logoUrl"), phone = j.optString("phone"), email = j.optString("email"),
                website = j.optString("website"), addressLine = j.optString("addressLine"), bio = j.optString("bio"),
                printFooterNote = j.optString("printFooterNote")
            )
        } catch (_: Exception) { null }
    }

    /**
     * Writes the same ten keys that the currentBranding initializer reads back, so the two must
     * change together. It does not assign currentBranding itself; fetchBranding sets that just
     * before calling this. Null fields are dropped by JSONObject.put and read back as empty
     * strings.
     */
    fun saveBranding(b: CompanyBranding) {
        val j = JSONObject()
            .put("companyId", b.companyId).put("name", b.name).put("nameEn", b.nameEn).put("logoUrl", b.logoUrl)
            .put("phone", b.phone).put("email", b.email).put("website", b.website).put("addressLine", b.addressLine)
            .put("bio", b.bio).put("printFooterNote", b.printFooterNote)
        prefs.edit().putString("branding", j.toString()).apply()
    }

    /** The provider's sign-in page; it sends the browser back to com.example.erp://oauth. */
    fun authProviderUrl(provider: String): String = "$baseUrl/api/auth/oauth/$provider"

    /** Trades the callback's one-time code for a token, which is kept for every later request. */
    suspend fun exchangeOAuthCode(code: String): Result<UserProfile> =
        jsonCall(postRequest("/api/auth/oauth/exchange", JSONObject().put("code", code)), "فشل تسجيل الدخول") { json ->
            authToken = json.optString("token")
            // The token is stored before the profile is parsed, so the interceptor attaches it to
            // any call made after this one returns. A reply without "token" stores an empty
            // string, which the interceptor treats as signed out; a reply without "user" gives a
            // profile of empty fields and still counts as success.
            parseProfile(json.optJSONObject("user") ?: JSONObject())
        }

    /** The signed-in user's profile, read with the saved token. */
    suspend fun fetchProfile(): Result<UserProfile> = withContext(Dispatchers.IO) {
        // Unlike jsonCall, every non-2xx status maps to the same session-ended message with the
        // HTTP code, whatever the body says; for example 401 gives a message ending in (401). A
        // 2xx body that is not JSON throws inside the try and is reported as a connection error.
        try {
            val response = httpClient.newCall(Request.Builder().url("$baseUrl/api/auth/me").get().build()).execute()
            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(parseProfile(JSONObject(resBody).optJSONObject("user") ?: JSONObject()))
            } else {
                Result.failure(Exception("انتهت الجلسة (${response.code})"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /**
     * Missing keys become empty strings, never null, so callers get a fully populated profile even
     * from an empty object.
     */
    private fun parseProfile(json: JSONObject) = UserProfile(
        id = json.optString("id"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        role = json.optString("role"),
        roleTitleArabic = json.optString("roleTitleArabic"),
        email = json.optString("email"),
        companyId = json.optString("companyId"),
    )

    /** Runs one request on Dispatchers.IO and parses a JSON success body; errors carry the server's message. */
    private suspend fun <T> jsonCall(request: Request, failMsg: String, parse: (JSONObject) -> T): Result<T> = withContext(Dispatchers.IO) {
        // Every outcome ends in a Result and nothing is thrown to the caller: network and parse
        // errors reach the outer catch, and HTTP errors take the else branch.
        try {
            val response = httpClient.newCall(request).execute()
            // string() reads the whole body and closes it, so this path needs no explicit close; a
            // missing body counts as empty.
            val resBody = response.body?.string() ?: ""
            // Example: a 204 with an empty body still succeeds and parse receives an empty
            // JSONObject, so every parser passed here must accept missing keys.
            if (response.isSuccessful) {
                // A 2xx body that is not JSON throws here and surfaces as a connection error, as in DocsSearcher.
                Result.success(parse(if (resBody.isBlank()) JSONObject() else JSONObject(resBody)))
            } else {
                // Three outcomes: a JSON error body with "message" gives the server's text; a JSON
                // body without it gives failMsg; a body that is not JSON, such as an HTML error
                // page, gives a generic server-error message with the status code, e.g. (502).
                val msg = try { JSONObject(resBody).optString("message", failMsg) } catch (e: Exception) { "خطأ في الخادم (${response.code})" }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // localizedMessage can be null for some exceptions, so a fixed network hint is used in
            // its place.
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /**
     * Query values go through HttpUrl's builder, which percent-encodes them, so dates or types
     * with spaces or symbols reach the server intact. The path is appended to baseUrl as given, so
     * ids placed in it are not encoded.
     */
    private fun getRequest(path: String, vararg query: Pair<String, String>): Request {
        val url = "$baseUrl$path".toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        return Request.Builder().url(url).get().build()
    }

    /**
     * Serialises the whole body as UTF-8 JSON and adds nothing else to it; the Authorization
     * header comes from the interceptor.
     */
    private fun postRequest(path: String, body: JSONObject): Request = Request.Builder()
        .url("$baseUrl$path")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    /**
     * A null array, which optJSONArray returns for a missing key, gives an empty list.
     * getJSONObject throws when an element is not an object, and inside jsonCall that fails the
     * whole call; the JSONObject.listOf helper further down skips such elements instead.
     */
    private fun <T> JSONArray?.mapObjects(parse: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else (0 until length()).map { parse(getJSONObject(it)) }

    companion object {
        @Volatile private var instance: ApiClient? = null

        /**
         * Double-checked: the first read skips the lock once a client exists, and the second read,
         * inside synchronized, keeps two threads that both saw null from building two clients.
         * Only the first caller's Context is used; later calls get the same client whatever
         * Context they pass.
         */
        fun getInstance(context: Context): ApiClient =
            instance ?: synchronized(this) { instance ?: ApiClient(context).also { instance = it } }
    }

    /**
     * Builds and sends its request inline instead of through postRequest and jsonCall, but follows
     * the same failure rules. Each pair in lines is (itemId, qty). The reply body is read only to
     * find an error message; on success a fixed confirmation is returned and any data the server
     * sends back is ignored.
     */
    suspend fun createDeliveryNote(
        lines: List<Pair<String, Double>>,
        siteId: String?,
        partyId: String?,
        salesOrderId: String?,
        expenseAmountMinor: Long,
        expenseKind: String?,
        expenseDesc: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val linesJson = JSONArray()
            lines.forEach { (itemId, qty) ->
                val lineJson = JSONObject()
                lineJson.put("itemId", itemId)
                lineJson.put("qty", qty)
                linesJson.put(lineJson)
            }

            val bodyJson = JSONObject()
            // JSONObject.put with a null value removes the key, so a null siteId, partyId or
            // salesOrderId is left out of the body instead of being sent as JSON null.
            bodyJson.put("siteId", siteId)
            bodyJson.put("partyId", partyId)
            bodyJson.put("salesOrderId", salesOrderId)
            bodyJson.put("lines", linesJson)
            bodyJson.put("notes", "إذن تسليم بضاعة للعميل صادر من تطبيق الأندرويد")

            // Only a positive amount adds an expense block; zero or a negative value sends none.
            // Example: 2500 with null kind and description gives kind "delivery", funding "cash"
            // and the fixed default description.
            if (expenseAmountMinor > 0) {
                val expenseJson = JSONObject()
                expenseJson.put("kind", expenseKind ?: "delivery")
                expenseJson.put("amountMinor", expenseAmountMinor)
                expenseJson.put("funding", "cash")
                expenseJson.put("description", expenseDesc ?: "شحن ونقل تسليم الموقع")
                bodyJson.put("expense", expenseJson)
            }

            val bodyStr = bodyJson.toString()
            // Posted to a fixed path under baseUrl, with the same JSON media type that postRequest
            // uses.
            val request = Request.Builder()
                .url("$baseUrl/api/inventory/delivery-notes")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                Result.success("تم إصدار إذن التسليم وخروج البضاعة بنجاح")
            } else {
                val msg = try {
                    JSONObject(resBody).optString("message", "فشل إصدار إذن التسليم")
                } catch (e: Exception) {
                    "خطأ في الخادم (${response.code})"
                }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /**
     * Each Triple is (itemId, quantity, unitPriceMinor). The order is always posted with status
     * approved, and the success text is chosen from the status in the reply, so any status other
     * than approved is reported as a draft awaiting approval.
     */
    suspend fun createSalesOrder(
        lines: List<Triple<String, Double, Long>>,
        partyId: String?,
        dueDate: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val linesJson = JSONArray()
            lines.forEach { (itemId, quantity, unitPriceMinor) ->
                val lineJson = JSONObject()
                lineJson.put("itemId", itemId)
                lineJson.put("quantity", quantity)
                lineJson.put("unitPriceMinor", unitPriceMinor)
                linesJson.put(lineJson)
            }

            val bodyJson = JSONObject()
            bodyJson.put("partyId", partyId)
            bodyJson.put("lines", linesJson)
            bodyJson.put("status", "approved")
            // A null dueDate or partyId drops its key from the body, because put removes keys
            // whose value is null.
            bodyJson.put("dueDate", dueDate)
            val bodyStr = bodyJson.toString()

            val request = Request.Builder()
                .url("$baseUrl/api/commercial/sales-orders")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A 2xx body that is not JSON is accepted here, unlike in jsonCall: it becomes an
                // empty object, so the order number is blank and the status test takes the draft
                // wording.
                val resJson = try { JSONObject(resBody) } catch (e: Exception) { JSONObject() }
                val orderNumber = resJson.optString("orderNumber")
                val successMsg = if (resJson.optString("status") == "approved") {
                    "تم إنشاء واعتماد أمر البيع $orderNumber"
                } else {
                    "تم إنشاء أمر البيع $orderNumber مسودةً بانتظار الاعتماد"
                }
                Result.success(successMsg)
            } else {
                val msg = try { JSONObject(resBody).optString("message", "فشل إنشاء أمر التوريد") } catch (e: Exception) { "خطأ في الخادم (${response.code})" }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /**
     * Reports which sign-in providers a server offers, as (google, apple). A non-null targetUrl is
     * queried in place of baseUrl, so an address can be checked without saving it. Every failure,
     * whether network, non-2xx or a body that is not JSON, gives the same (false, false) as a
     * server with both providers turned off.
     */
    suspend fun getAuthProviders(targetUrl: String? = null): Pair<Boolean, Boolean> = withContext(Dispatchers.IO) {
        val target = targetUrl ?: baseUrl
        try {
            val request = Request.Builder().url("$target/api/auth/providers").get().build()
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // string() closes the response on this path. An empty or missing body makes the
                // JSONObject constructor throw, and the catch turns that into (false, false).
                val json = JSONObject(response.body?.string() ?: "")
                val google = json.optBoolean("google", false)
                val apple = json.optBoolean("apple", false)
                return@withContext Pair(google, apple)
            }
            // Only the non-2xx path reaches this line; its body was never read, so the response is
            // closed here.
            response.close()
        } catch (_: Exception) {}
        Pair(false, false)
    }

    /**
     * Always returns a branding and never fails. It prefers the server's copy, then a cached copy
     * for the same company, then BrandConfig's default. currentBranding is updated on every path
     * except the cache hit, and only a branding fetched from the server is persisted.
     */
    suspend fun fetchBranding(companyId: String): CompanyBranding = withContext(Dispatchers.IO) {
        val fallbackBranding = BrandConfig.defaultBranding()
        // A blank id or the literal "group" skips the network and uses the default;
        // fetchBranding("group") makes no request.
        if (companyId.isBlank() || companyId == "group") {
            currentBranding = fallbackBranding
            return@withContext fallbackBranding
        }

        try {
            val request = Request.Builder().url("$baseUrl/api/public/branding?companyId=$companyId").get().build()
            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A 2xx reply without a "branding" object falls through to the cache logic below,
                // as does any exception.
                val json = JSONObject(resBody).optJSONObject("branding")
                if (json != null) {
                    // optString's fallback applies only when a key is absent, so a field sent as
                    // an empty string stays empty; only name is also replaced when it is blank.
                    // Example: {"name":""} gives the default name, while {"phone":""} keeps an
                    // empty phone.
                    val branding = CompanyBranding(
                        companyId = json.optString("companyId", companyId),
                        name = json.optString("name", fallbackBranding.name).ifBlank { fallbackBranding.name },
                        nameEn = json.optString("nameEn", fallbackBranding.nameEn ?: ""),
                        logoUrl = json.optString("logoUrl", fallbackBranding.logoUrl ?: ""),
                        phone = json.optString("phone", fallbackBranding.phone ?: ""),
                        email = json.optString("email", fallbackBranding.email ?: ""),
                        website = json.optString("website", fallbackBranding.website ?: ""),
                        addressLine = json.optString("addressLine", fallbackBranding.addressLine ?: ""),
                        bio = json.optString("bio", fallbackBranding.bio ?: ""),
                        printFooterNote = json.optString("printFooterNote", fallbackBranding.printFooterNote ?: "")
                    )
                    // Memory and storage are both updated, so the next launch restores this
                    // branding through the currentBranding initializer.
                    currentBranding = branding
                    saveBranding(branding)
                    return@withContext branding
                }
            }
        } catch (_: Exception) {
            // Fallback to cached if fails
        }

        // A cached branding that belongs to another company is never returned: switching companies
        // while offline gives the default instead. That default is set in memory only, so the
        // stored copy stays as it was.
        val cached = currentBranding
        if (cached == null || cached.companyId != companyId) {
            currentBranding = fallbackBranding
            return@withContext fallbackBranding
        }
        cached
    }

    // ── account and shell ──

    /** A device token that the push service gave this install, removed again on logout. */
    val savedDeviceToken: String? get() = prefs.getString("device_token", null)

    /**
     * Removes only the stored key and makes no request.
     */
    fun clearSavedDeviceToken() = prefs.edit().remove("device_token").apply()

    /**
     * The work is done by a DeviceTokenRemover built with the given token, which may be null, and
     * this client, and invoked once on Dispatchers.IO.
     */
    suspend fun removeDeviceToken(token: String? = null): Result<Boolean> =
        withContext(Dispatchers.IO) { DeviceTokenRemover(token, this@ApiClient)() }

    /**
     * Passes every field, targetUrl and this client to a RegisterRequestSender and invokes it once
     * on Dispatchers.IO; the Result is whatever that call returns.
     */
    suspend fun sendRegisterRequest(
        name: String,
        email: String,
        phone: String?,
        password: String,
        requestedJob: String?,
        note: String?,
        targetUrl: String? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        RegisterRequestSender(targetUrl, this@ApiClient, name, email, phone, password, requestedJob, note)()
    }

    /**
     * Gives the parsed body back unchanged, for callers that read it themselves, as checkForUpdate
     * and fetchQuickData do.
     */
    private suspend fun getJson(path: String, fallback: String): Result<JSONObject> = jsonCall(getRequest(path), fallback) { it }

    /**
     * A notification without isUnread counts as unread, one without category falls under GENERAL,
     * and a blank targetUrl becomes null, so callers need only a null check before following it.
     */
    suspend fun fetchNotifications(): Result<List<AppNotification>> = getList("/api/notifications", "notifications", "تعذر تحميل التنبيهات") { n ->
        AppNotification(
            id = n.optString("id"),
            title = n.optString("title"),
            body = n.optString("body"),
            createdAt = n.optString("createdAt"),
            isUnread = n.optBoolean("isUnread", true),
            category = n.optString("category", "GENERAL"),
            targetUrl = n.optString("targetUrl").ifBlank { null },
        )
    }

    /**
     * Roles come from the "roles" array; a reply without that array gives an empty list and still
     * counts as success.
     */
    suspend fun fetchDemoRoles(): Result<List<DemoRole>> = getList("/api/auth/demo-roles", "roles", "تعذر تحميل الأدوار") { r ->
        DemoRole(role = r.optString("role"), titleArabic = r.optString("titleArabic"), description = r.optString("description"))
    }

    /** Makes [role] the signed-in user's role; the server answers with the changed profile. */
    suspend fun switchRole(role: String): Result<UserProfile> =
        jsonCall(postRequest("/api/auth/switch-role", JSONObject().put("role", role)), "تعذر تبديل الدور") { parseProfile(it.optJSONObject("user") ?: JSONObject()) }

    /** The newest build above [versionCode], or null when this one is the latest. */
    suspend fun checkForUpdate(versionCode: Int = BuildConfig.VERSION_CODE): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        // The map runs only on success, and a failed check keeps its error. versionCode is sent to
        // the server and is also checked again locally below.
        getJson("/api/app/latest-version?platform=android&versionCode=$versionCode", "تعذر التحقق من التحديثات").map { json ->
            val u = json.optJSONObject("update") ?: return@map null
            // A reply with no "update" object means the running build is current, and it maps to a
            // successful null.
            val info = AppUpdateInfo(
                downloadUrl = u.optString("downloadUrl"),
                versionName = u.optString("versionName"),
                versionCode = u.optInt("versionCode", 0),
                releaseNotes = u.optString("releaseNotes"),
                isMandatory = u.optBoolean("isMandatory", false),
            )
            // Keeps the offer only if it is newer and has a download link. Example: when running
            // 12, an offer of 13 with a URL gives the info, while an offer of 12, or 13 with a
            // blank URL, gives null.
            info.takeIf { it.versionCode > versionCode && it.downloadUrl.isNotBlank() }
        }
    }

    // ── sales, purchasing, inventory ──

    /** GETs a list endpoint and maps the array under [key]; errors carry the server's message. */
    private suspend fun <T> getList(path: String, key: String, failMsg: String = "فشل تحميل البيانات", parse: (JSONObject) -> T): Result<List<T>> =
        jsonCall(getRequest(path), failMsg) { it.optJSONArray(key).mapObjects(parse) }

    /**
     * Money arrives as integer minor units and is divided by 100.0 for display, e.g. totalMinor
     * 12345 gives 123.45, and a missing total gives 0.0. The status string is mapped through
     * OrderStatus.fromCode.
     */
    suspend fun getSalesOrders(): Result<List<SalesOrder>> = getList("/api/commercial/sales-orders", "orders") { j ->
        SalesOrder(
            id = j.optString("id"),
            code = j.optString("orderNumber"),
            customerName = j.optString("customerName"),
            partyId = j.optString("partyId"),
            status = OrderStatus.fromCode(j.optString("status")),
            totalAmount = j.optLong("totalMinor", 0L) / 100.0,
            date = j.optString("date"),
        )
    }

    /**
     * Same shape as a sales order plus a remaining amount and nested lines. A missing "lines"
     * array gives an order with no lines, but an element of it that is not an object fails the
     * whole list.
     */
    suspend fun getPurchaseOrders(): Result<List<PurchasingOrder>> = getList("/api/commercial/purchase-orders", "orders") { j ->
        PurchasingOrder(
            id = j.optString("id"),
            code = j.optString("orderNumber"),
            supplierName = j.optString("supplierName"),
            partyId = j.optString("partyId"),
            status = OrderStatus.fromCode(j.optString("status")),
            totalAmount = j.optLong("totalMinor", 0L) / 100.0,
            remainingAmount = j.optLong("remainingMinor", 0L) / 100.0,
            date = j.optString("date"),
            lines = j.optJSONArray("lines").mapObjects { l ->
                PurchasingOrderLine(
                    itemName = l.optString("itemName"),
                    quantity = l.optDouble("quantity", 0.0),
                    unit = l.optString("unit"),
                    lineTotal = l.optLong("lineTotalMinor", 0L) / 100.0,
                )
            },
        )
    }

    suspend fun getInventoryItems(): Result<List<InventoryItem>> = getList("/api/inventory/items", "items") { j ->
        val stock = j.optDouble("stock", 0.0)
        // Example: stock 4.5 with minStock 5 is low, while an item sent without minStock reads 0.0
        // and is low only if its stock is negative. Blank siteName and siteId become null, and
        // priceMinor stays in minor units, unlike the order totals above.
        val minStock = j.optDouble("minStock", 0.0)
        InventoryItem(
            id = j.optString("id"),
            nameArabic = j.optString("name"),
            currentStock = stock,
            unit = j.optString("unit"),
            // Low means below the item's minimum; an item at exactly its minimum is still fine.
            isLowStock = stock < minStock,
            minStock = minStock,
            code = j.optString("code"),
            siteName = j.optString("siteName").ifBlank { null },
            priceMinor = j.optLong("priceMinor", 0L),
            siteId = j.optString("siteId").ifBlank { null },
        )
    }

    /**
     * linesCount defaults to 0 and status keeps the raw string from the server.
     */
    suspend fun getDeliveryNotes(): Result<List<DeliveryNoteItem>> = getList("/api/inventory/delivery-notes", "notes") { j ->
        DeliveryNoteItem(
            id = j.optString("id"),
            number = j.optString("number"),
            partyName = j.optString("partyName"),
            date = j.optString("date"),
            status = j.optString("status"),
            siteName = j.optString("siteName").ifBlank { null },
            salesOrderId = j.optString("salesOrderId").ifBlank { null },
            linesCount = j.optInt("linesCount", 0),
        )
    }

    // ── deals, finance, chart of accounts, advisor ──

    suspend fun fetchDeals(from: String, to: String): Result<List<DealItem>> =
        jsonCall(getRequest("/api/deals", "from" to from, "to" to to), "فشل تحميل الصفقات") { it.optJSONArray("deals").mapObjects(::parseDeal) }

    /**
     * Every count and amount defaults to 0 when missing, so a reply for an empty period gives a
     * zero summary and still counts as success.
     */
    suspend fun fetchDealsSummary(from: String, to: String): Result<DealsSummary> =
        jsonCall(getRequest("/api/deals/summary", "from" to from, "to" to to), "فشل تحميل ملخص الصفقات") { j ->
            DealsSummary(
                dealsCount = j.optInt("dealsCount"), openDealsCount = j.optInt("openDealsCount"),
                totalCostMinor = j.optLong("totalCostMinor"), revenueMinor = j.optLong("revenueMinor"),
                profitMinor = j.optLong("profitMinor"), remainingValueMinor = j.optLong("remainingValueMinor"),
            )
        }

    /**
     * byKind serves both the landed and the selling cost lists, since their elements have the same
     * shape.
     */
    suspend fun fetchTradeReport(from: String, to: String): Result<TradeReport> =
        jsonCall(getRequest("/api/deals/trade-report", "from" to from, "to" to to), "فشل تحميل تقرير الرحلة") { j ->
            val byKind = { a: JSONArray? -> a.mapObjects { TradeCostByKind(it.optString("kind"), it.optLong("amountMinor")) } }
            TradeReport(
                fromDate = j.optString("fromDate"), toDate = j.optString("toDate"),
                revenueMinor = j.optLong("revenueMinor"), costMinor = j.optLong("costMinor"),
                expensesTotalMinor = j.optLong("expensesTotalMinor"), profitMinor = j.optLong("profitMinor"),
                expenses = j.optJSONArray("expenses").mapObjects { TradeExpense(it.optString("nameAr"), it.optLong("amountMinor"), it.optString("kind")) },
                landedCostsByKind = byKind(j.optJSONArray("landedCostsByKind")),
                sellingCostsByKind = byKind(j.optJSONArray("sellingCostsByKind")),
            )
        }

    /**
     * A reply without "deal" gives a deal parsed from an empty object, with status "open" and zero
     * amounts, and still counts as success.
     */
    suspend fun fetchDealDetail(id: String): Result<DealDetail> =
        jsonCall(getRequest("/api/deals/$id"), "فشل تحميل تفاصيل الصفقة") { j ->
            DealDetail(
                deal = parseDeal(j.optJSONObject("deal") ?: JSONObject()),
                partners = j.optJSONArray("partners").mapObjects(::parsePartner),
                shares = j.optJSONArray("shares").mapObjects { DealShare(it.optString("partnerId"), it.optLong("realizedMinor"), it.optLong("projectedMinor")) },
            )
        }

    /**
     * The work is done by a DealPartnersSaver built with the partners, this client and the deal
     * id, and invoked once on Dispatchers.IO.
     */
    suspend fun saveDealPartners(id: String, partners: List<DealPartner>): Result<String> =
        withContext(Dispatchers.IO) { DealPartnersSaver(partners, this@ApiClient, id)() }

    /**
     * A partner without kind counts as external; shareBp and the amounts default to 0.
     */
    private fun parsePartner(p: JSONObject) = DealPartner(
        id = p.optString("id"), partnerName = p.optString("partnerName"), kind = p.optString("kind", "external"),
        shareBp = p.optInt("shareBp"), capitalMinor = p.optLong("capitalMinor"), profitShareMinor = p.optLong("profitShareMinor"),
    )

    /**
     * Used for both the deal list and a deal's detail, so both read the same fields. Quantities
     * and percentages default to 0.0 and amounts to 0. landedProfitMinor is the one nullable
     * amount: it is null when the key is missing or JSON null, so a real zero profit can be told
     * apart from no figure.
     */
    private fun parseDeal(j: JSONObject) = DealItem(
        id = j.optString("id"), status = j.optString("status", "open"), kind = j.optString("kind"),
        itemName = j.optString("itemName"), poNumber = j.optString("poNumber"), supplierName = j.optString("supplierName"),
        phaseAr = j.optString("phaseAr"), receivedQty = j.optDouble("receivedQty", 0.0), soldQty = j.optDouble("soldQty", 0.0),
        billedQty = j.optDouble("billedQty", 0.0), unbilledQty = j.optDouble("unbilledQty", 0.0),
        soldQtyLifetime = j.optDouble("soldQtyLifetime", 0.0), remainingQty = j.optDouble("remainingQty", 0.0),
        totalCostMinor = j.optLong("totalCostMinor"), revenueMinor = j.optLong("revenueMinor"),
        remainingValueMinor = j.optLong("remainingValueMinor"), profitMinor = j.optLong("profitMinor"),
        marginPct = j.optDouble("marginPct", 0.0), contributionPct = j.optDouble("contributionPct", 0.0),
        remainingBySite = j.optJSONArray("remainingBySite").mapObjects {
            // A blank company becomes null.
            DealSiteRemaining(it.optString("siteName"), it.optDouble("qty", 0.0), it.optString("company").ifBlank { null })
        },
        landedCostMinor = j.optLong("landedCostMinor"), sellingCostMinor = j.optLong("sellingCostMinor"),
        avgCostPerUnitMinor = j.optLong("avgCostPerUnitMinor"), avgLandedUnitCostMinor = j.optLong("avgLandedUnitCostMinor"),
        landedTotalCostMinor = j.optLong("landedTotalCostMinor"),
        landedProfitMinor = if (j.isNull("landedProfitMinor")) null else j.optLong("landedProfitMinor"),
        logisticsNotice = j.optString("logisticsNotice").ifBlank { null },
        partners = j.optJSONArray("partners").mapObjects(::parsePartner),
    )

    /**
     * Blank party name, method and status text become null; the amount stays in minor units.
     */
    suspend fun fetchFinanceVouchers(): Result<List<FinanceVoucher>> =
        jsonCall(getRequest("/api/finance/vouchers"), "فشل تحميل السندات") { j ->
            j.optJSONArray("vouchers").mapObjects {
                FinanceVoucher(
                    id = it.optString("id"), number = it.optString("number"), kind = it.optString("kind"), kindAr = it.optString("kindAr"),
                    amountMinor = it.optLong("amountMinor"), date = it.optString("date"), partyName = it.optString("partyName").ifBlank { null },
                    description = it.optString("description"), method = it.optString("method").ifBlank { null }, statusAr = it.optString("statusAr").ifBlank { null },
                )
            }
        }

    /** A direct expense paid in cash; the server numbers the voucher. */
    suspend fun createDirectExpense(amountMinor: Long, description: String): Result<String> =
        jsonCall(
            postRequest("/api/finance/vouchers", JSONObject().put("kind", "expense").put("amountMinor", amountMinor).put("description", description).put("method", "cash")),
            "فشل حفظ السند",
        ) { "تم حفظ السند ${it.optString("number")}" }

    suspend fun fetchSupplierPayments(): Result<List<SupplierPaymentLine>> =
        jsonCall(getRequest("/api/finance/supplier-payments"), "فشل تحميل مستحقات الموردين") { j ->
            j.optJSONArray("suppliers").mapObjects {
                // Read by position as party name, owed, oils and other, the three amounts in minor
                // units and 0 when missing.
                SupplierPaymentLine(it.optString("partyName"), it.optLong("owedMinor"), it.optLong("oilsMinor"), it.optLong("otherMinor"))
            }
        }

    /**
     * Recurses through "children", so a whole subtree is built in one pass, and a node without a
     * children array gets an empty list. A node without type defaults to expense, and a blank
     * parentId becomes null.
     */
    private fun parseChartNode(j: JSONObject): ChartTreeNode = ChartTreeNode(
        id = j.optString("id"), code = j.optString("code"), nameAr = j.optString("nameAr"), type = j.optString("type", "expense"),
        parentId = j.optString("parentId").ifBlank { null }, level = j.optInt("level"),
        totalMinor = j.optLong("totalMinor"), prevTotalMinor = j.optLong("prevTotalMinor"),
        children = j.optJSONArray("children").mapObjects(::parseChartNode),
    )

    /** The tree of one type with the period's total and the previous period's. */
    suspend fun fetchChartTree(type: String): Result<Triple<List<ChartTreeNode>, Long, Long>> =
        jsonCall(getRequest("/api/chart/tree", "type" to type), "فشل تحميل شجرة الحسابات") { j ->
            Triple(j.optJSONArray("roots").mapObjects(::parseChartNode), j.optLong("totalMinor"), j.optLong("prevTotalMinor"))
        }

    /**
     * itemId falls back to the id that was asked for when the reply leaves it out.
     */
    suspend fun fetchChartStatement(itemId: String): Result<ChartItemStatementResponse> =
        jsonCall(getRequest("/api/chart/items/$itemId/statement"), "فشل تحميل كشف البند") { j ->
            ChartItemStatementResponse(
                itemId = j.optString("itemId", itemId), code = j.optString("code"), nameAr = j.optString("nameAr"),
                fromDate = j.optString("fromDate"), toDate = j.optString("toDate"),
                openingBalanceMinor = j.optLong("openingBalanceMinor"), totalDebitMinor = j.optLong("totalDebitMinor"),
                totalCreditMinor = j.optLong("totalCreditMinor"), closingBalanceMinor = j.optLong("closingBalanceMinor"),
                lines = j.optJSONArray("lines").mapObjects {
                    // A blank docType becomes null.
                    ChartStatementLine(
                        date = it.optString("date"), docNumber = it.optString("docNumber"), description = it.optString("description"),
                        debitMinor = it.optLong("debitMinor"), creditMinor = it.optLong("creditMinor"), balanceMinor = it.optLong("balanceMinor"),
                        docType = it.optString("docType").ifBlank { null },
                    )
                },
            )
        }

    /**
     * A null parentId drops that key from the body; the success text carries the code that the
     * server gave the new item.
     */
    suspend fun createChartItem(parentId: String?, nameAr: String, type: String): Result<String> =
        jsonCall(postRequest("/api/chart/items", JSONObject().put("parentId", parentId).put("nameAr", nameAr).put("type", type)), "فشل إنشاء البند") {
            "تم إنشاء البند ${it.optString("code")}"
        }

    /** The advisor's reply; the server marks a reply that the user's role may not see. */
    suspend fun askAdvisor(question: String): Result<AdvisorChatMessage> =
        jsonCall(postRequest("/api/advisor/ask", JSONObject().put("question", question)), "تعذر الحصول على رد المستشار") { j ->
            AdvisorChatMessage(
                sender = "advisor", text = j.optString("answer"),
                blockedByRbac = j.optBoolean("blockedByRbac", false), isFallback = j.optBoolean("isFallback", false),
            )
        }

    /** The reply read aloud: the audio bytes and their format, e.g. "wav". */
    suspend fun fetchTtsAudio(text: String): Result<Pair<ByteArray, String>> =
        jsonCall(postRequest("/api/advisor/tts", JSONObject().put("text", text)), "تعذر توليد الصوت") { j ->
            android.util.Base64.decode(j.optString("audioBase64"), android.util.Base64.DEFAULT) to j.optString("format", "mp3")
        }

    // ── quick path ──

    /** One Idempotency-Key per fast-path body not yet answered, reused when it is sent again. */
    val unansweredKeys: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Posts a quick form or completion action to /api/fast-path/[action]. */
    suspend fun postFastPath(action: String, payload: JSONObject): Result<JSONObject> =
        withContext(Dispatchers.IO) { FastPathPoster(payload, action, this@ApiClient)() }

    /** The quick path's actions, home cards and pick lists for the signed-in user. */
    suspend fun fetchQuickData(): Result<QuickData> = withContext(Dispatchers.IO) {
        // parseQuickData reads everything through opt readers and the skipping listOf helper, so
        // missing or mistyped parts give defaults or empty lists rather than failing the call.
        getJson("/api/fast-path/context", "تعذر تحميل المسار السريع").map { parseQuickData(it) }
    }

    /**
     * Unlike mapObjects, elements that are not objects are skipped instead of failing the call;
     * for example an array holding one object, a number and null yields one entry. A missing array
     * gives an empty list.
     */
    private fun <T> JSONObject.listOf(name: String, read: (JSONObject) -> T): List<T> {
        val arr = optJSONArray(name) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(read) }
    }

    /**
     * The shared shape of a pick-list entry; id, label and subtitle are each an empty string when
     * missing.
     */
    private fun ref(o: JSONObject) = QuickRef(o.optString("id"), o.optString("label"), o.optString("subtitle"))

    /**
     * Customers and suppliers share this reader.
     */
    private fun party(o: JSONObject) = QuickParty(o.optString("id"), o.optString("name"), o.optString("phone"), o.optString("taxNumber"))

    /**
     * The optional sections home, pulse, completion and plantContext stay null when the reply
     * lacks them, so the UI can tell absent from empty; dailyContext is never null and falls back
     * to empty lists.
     */
    private fun parseQuickData(j: JSONObject): QuickData {
        val home = j.optJSONObject("home")?.let { h ->
            QuickHomeData(
                strip = h.optJSONObject("strip")?.let { QuickStrip(it.optString("title"), it.optString("message"), it.optString("tone", "info")) },
                isEmptyCompany = h.optBoolean("isEmptyCompany"),
                setupSteps = h.listOf("setupSteps") { QuickSetupStep(it.optString("key"), it.optString("labelAr"), it.optBoolean("done")) },
                neededNow = h.listOf("neededNow") { QuickNeededItem(it.optString("actionKey"), it.optString("labelAr"), it.optInt("count")) },
                myRecentDocuments = h.listOf("myRecentDocuments") {
                    SearchDocItem(it.optString("type"), it.optString("typeAr"), it.optString("id"), it.optString("number"), it.optString("date").ifBlank { null }, it.optString("statusAr").ifBlank { null })
                },
            )
        }
        val pulse = j.optJSONObject("pulse")?.let { p ->
            QuickPulse(p.optString("title"), p.listOf("metrics") { QuickPulseMetric(it.optString("labelAr"), it.optString("value"), it.optBoolean("isPositive", true)) })
        }
        // Each completion list keeps its raw JSON objects; this code only groups them.
        val completion = j.optJSONObject("completion")?.let { c ->
            QuickCompletion(
                c.listOf("staleOrders") { it }, c.listOf("qcHoldOutputs") { it }, c.listOf("unpaidTickets") { it },
                c.listOf("myUnacknowledgedAlerts") { it }, c.listOf("uninvoiced") { it }, c.listOf("onAccount") { it },
                c.listOf("drafts") { it }, c.listOf("selfApprovals") { it },
            )
        }
        // Blank site ids become null, while the default standard, reactor and shift codes stay as
        // strings that may be empty.
        val plant = j.optJSONObject("plantContext")?.let { p ->
            QuickPlantContext(
                defaultStandardId = p.optString("defaultStandardId"),
                defaultReactorId = p.optString("defaultReactorId"),
                defaultShiftCode = p.optString("defaultShiftCode"),
                plantSiteId = p.optString("plantSiteId").ifBlank { null },
                warehouseSiteId = p.optString("warehouseSiteId").ifBlank { null },
                standards = p.listOf("standards", ::ref),
                reactors = p.listOf("reactors", ::ref),
                openOrders = p.listOf("openOrders", ::ref),
                draftStandards = p.listOf("draftStandards", ::ref),
                openAlerts = p.listOf("openAlerts", ::ref),
                machines = p.listOf("machines", ::ref),
                orderDetails = p.listOf("orderDetails") { QuickOrderDetail(it.optString("id"), it.optString("standardId"), it.optString("orderNumber"), it.optDouble("inputKg", 0.0)) },
                standardDetails = p.listOf("standardDetails") { s ->
                    QuickStandardDetail(s.optString("id"), s.optString("name"), s.listOf("outputs") { QuickStandardOutput(it.optString("itemId"), it.optString("itemName"), it.optDouble("yieldPct", 0.0)) })
                },
            )
        }
        // Receipt and delivery documents share this reader, each with its id, number and lines.
        val doc = { o: JSONObject -> QuickDoc(o.optString("id"), o.optString("number"), o.listOf("lines") { QuickDocLine(it.optString("itemId"), it.optString("itemName"), it.optDouble("qty", 0.0)) }) }
        val daily = j.optJSONObject("dailyContext") ?: JSONObject()
        return QuickData(
            enabled = j.optBoolean("enabled"),
            actions = j.listOf("actions") { QuickActionDef(it.optString("key"), it.optString("labelAr"), it.optString("descriptionAr"), it.optString("group")) },
            home = home,
            pulse = pulse,
            completion = completion,
            plantContext = plant,
            dailyContext = QuickDailyContext(
                recentReceipts = daily.listOf("recentReceipts", ::ref),
                recentDeliveryNotes = daily.listOf("recentDeliveryNotes", ::ref),
                receiptDocs = daily.listOf("receiptDocs", doc),
                deliveryDocs = daily.listOf("deliveryDocs", doc),
                cheques = daily.listOf("cheques") {
                    QuickCheque(it.optString("id"), it.optString("number"), it.optString("partyName"), it.optLong("amountMinor"), it.optString("dueDate"), it.optString("bankName"), it.optString("status"))
                },
                bankAccounts = daily.listOf("bankAccounts", ::ref),
                pendingApprovals = daily.listOf("pendingApprovals") {
                    // amountMinor is null when the key is absent, so an approval with no amount
                    // can be told apart from one of zero.
                    QuickPendingApproval(it.optString("id"), it.optString("kind"), it.optString("titleAr"), it.optString("requestedBy"), if (it.has("amountMinor")) it.optLong("amountMinor") else null, it.optString("createdAt"))
                },
                reasonCodes = daily.listOf("reasonCodes", ::ref),
            ),
            sites = j.listOf("sites") { QuickSite(it.optString("id"), it.optString("name"), it.optString("kind")) },
            items = j.listOf("items") { QuickItem(it.optString("itemId"), it.optString("itemName"), it.optString("unit")) },
            stock = j.listOf("stock") { QuickStockRow(it.optString("siteId"), it.optString("itemId"), it.optString("itemName"), it.optDouble("qty", 0.0)) },
            wallets = j.listOf("wallets", ::ref),
            customers = j.listOf("customers", ::party),
            suppliers = j.listOf("suppliers", ::party),
        )
    }

    // ── team collaboration ──

    suspend fun fetchTeamChannels(): Result<List<TeamChannel>> =
        getList("/api/messages/channels", "channels", "تعذر تحميل القنوات", ::parseChannel)

    /**
     * A channel without members gets a fixed default label, and unreadCount defaults to 0. Both
     * the channel list and openDirectChat use this reader.
     */
    private fun parseChannel(c: JSONObject) =
        TeamChannel(c.optString("id"), c.optString("name"), c.optString("category"), c.optString("members", "عام"), c.optInt("unreadCount"))

    suspend fun fetchTeamMessages(channelId: String): Result<List<TeamMessage>> =
        getList("/api/messages/channels/$channelId/messages", "messages", "تعذر تحميل الرسائل", ::parseTeamMessage)

    /**
     * The message type is sent by its enum name, which is the form parseTeamMessage matches when
     * it reads a message back.
     */
    suspend fun sendTeamMessage(channelId: String, text: String, type: MessageType, card: DocCardData?): Result<TeamMessage> {
        val body = JSONObject().put("text", text).put("type", type.name)
        // A card is attached only when one is given; its null date or status is dropped from the
        // card object by put.
        if (card != null) body.put("card", JSONObject().put("docType", card.docType).put("docTypeAr", card.docTypeAr).put("docId", card.docId)
            .put("number", card.number).put("date", card.date).put("statusAr", card.statusAr))
        // A reply without "message" gives a message parsed from an empty object, typed TEXT, and
        // still counts as success.
        return jsonCall(postRequest("/api/messages/channels/$channelId/messages", body), "تعذر إرسال الرسالة") { parseTeamMessage(it.optJSONObject("message") ?: JSONObject()) }
    }

    /**
     * approve, receive, reject, open, request or sign (with [signer]); the server answers with the
     * message as it now stands and, for "open", the document.
     */
    suspend fun teamOperationAction(messageId: String, action: String, signer: String? = null): Result<Pair<TeamMessage, DocCardData?>> =
        jsonCall(postRequest("/api/messages/$messageId/operation", JSONObject().put("action", action).put("signer", signer)), "تعذر تنفيذ الإجراء") {
            // A null signer was dropped from the request body by put. A reply without "document"
            // puts null in the pair's second place.
            parseTeamMessage(it.optJSONObject("message") ?: JSONObject()) to it.optJSONObject("document")?.let(::parseDocCard)
        }

    /**
     * The type is matched by exact enum name, and any unknown value falls back to TEXT. Without an
     * "operation" object the status reads "pending", the other operation fields are null and the
     * rows list is empty, because optText and mapObjects both accept null.
     */
    private fun parseTeamMessage(j: JSONObject): TeamMessage {
        val op = j.optJSONObject("operation")
        return TeamMessage(
            id = j.optString("id"), channelId = j.optString("channelId"), senderName = j.optString("senderName"),
            senderRole = optText(j, "senderRole"), text = j.optString("text"),
            type = MessageType.entries.firstOrNull { it.name == j.optString("type") } ?: MessageType.TEXT,
            timestamp = j.optString("timestamp"), isMine = j.optBoolean("isMine"),
            operationType = optText(j, "operationType"), operationCode = optText(j, "operationCode"),
            card = j.optJSONObject("card")?.let { parseDocCard(it) },
            voiceDurationSeconds = j.optInt("voiceDurationSeconds"),
            attachmentUri = optText(j, "attachmentUri"), attachmentTitle = optText(j, "attachmentTitle"),
            operationStatus = op?.optString("status", "pending") ?: "pending", requiredRole = optText(op, "requiredRole"), requiredRoleTitle = optText(op, "requiredRoleTitle"),
            signedBy = optText(op, "signedBy"), operationNote = optText(op, "note"),
            operationRows = op?.optJSONArray("rows").mapObjects { it.optString("label") to it.optString("value") },
        )
    }

    /** A text field that may be missing, blank or JSON null, as null. */
    private fun optText(o: JSONObject?, key: String) = o?.optString(key)?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * amountMinor is null when the key is absent, keeping a zero amount distinct from none.
     */
    private fun parseDocCard(c: JSONObject) = DocCardData(
        docType = c.optString("docType"), docTypeAr = c.optString("docTypeAr"), docId = c.optString("docId"), number = c.optString("number"),
        date = optText(c, "date"), statusAr = optText(c, "statusAr"),
        amountMinor = if (c.has("amountMinor")) c.optLong("amountMinor") else null,
    )

    /**
     * The work is done by a DocsSearcher built with the query and this client, and invoked once on
     * Dispatchers.IO.
     */
    suspend fun searchDocs(query: String): Result<List<SearchDocItem>> = withContext(Dispatchers.IO) { DocsSearcher(query, this@ApiClient)() }

    /**
     * Each member is read by position as id, name, role and role title, each an empty string when
     * missing.
     */
    suspend fun fetchTeamDirectory(): Result<List<TeamMember>> =
        getList("/api/messages/directory", "members", "تعذر تحميل دليل الفريق") { TeamMember(it.optString("id"), it.optString("name"), it.optString("role"), it.optString("roleTitle")) }

    /** The direct channel with [userId], opened at the server if it is the first chat. */
    suspend fun openDirectChat(userId: String): Result<TeamChannel> =
        jsonCall(postRequest("/api/messages/channels/direct", JSONObject().put("userId", userId)), "تعذر بدء المحادثة") { parseChannel(it.optJSONObject("channel") ?: JSONObject()) }

    /**
     * A successful reply without "call" means nothing is ringing and maps to null; a call without
     * isVideo is treated as a video call.
     */
    suspend fun fetchIncomingCall(): Result<IncomingCallSession?> =
        jsonCall(getRequest("/api/calls/incoming"), "تعذر التحقق من المكالمات") { j ->
            j.optJSONObject("call")?.let { IncomingCallSession(it.optString("id"), it.optString("callerName"), it.optString("callerRole"), it.optString("channelId"), it.optBoolean("isVideo", true), it.optString("startedAt")) }
        }

    /**
     * The reply body is ignored on success, and a null reason is left out of the request by put.
     */
    suspend fun respondToCall(callId: String, accepted: Boolean, reason: String?): Result<Unit> =
        jsonCall(postRequest("/api/calls/$callId/respond", JSONObject().put("accepted", accepted).put("reason", reason)), "تعذر الرد على المكالمة") { }

    // ── help and support ──

    /** Sends a support inquiry; the reply is the ticket number the server gives it. */
    suspend fun submitInquiry(type: String, priority: String, notes: String): Result<String> =
        jsonCall(
            postRequest("/api/support/inquiries", JSONObject().put("type", type).put("priority", priority).put("notes", notes)),
            "تعذر إرسال الطلب",
        ) { it.optString("number") }
}
