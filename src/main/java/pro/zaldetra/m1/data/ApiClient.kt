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

class ApiClient(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zaldetra_api", Context.MODE_PRIVATE)

    /** The server setting: the sign-in screen shows and edits it. */
    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: BuildConfig.DEFAULT_BASE_URL
        set(value) = prefs.edit().putString("base_url", value.trim().trimEnd('/')).apply()

    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(value) = prefs.edit().putString("auth_token", value).apply()

    // No call sets an auth header of its own: the signed-in token rides on every request here.
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = authToken
            val req = chain.request()
            chain.proceed(if (token.isNullOrBlank()) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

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
    suspend fun exchangeOAuthCode(code: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/auth/oauth/exchange")
                .post(JSONObject().put("code", code).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val json = JSONObject(resBody)
                authToken = json.optString("token")
                Result.success(parseProfile(json.optJSONObject("user") ?: JSONObject()))
            } else {
                val msg = try { JSONObject(resBody).optString("message", "فشل تسجيل الدخول") } catch (e: Exception) { "خطأ في الخادم (${response.code})" }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /** The signed-in user's profile, read with the saved token. */
    suspend fun fetchProfile(): Result<UserProfile> = withContext(Dispatchers.IO) {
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

    private fun parseProfile(json: JSONObject) = UserProfile(
        id = json.optString("id"),
        username = json.optString("username"),
        fullName = json.optString("fullName"),
        role = json.optString("role"),
        roleTitleArabic = json.optString("roleTitleArabic"),
        email = json.optString("email"),
        companyId = json.optString("companyId"),
    )

    companion object {
        @Volatile private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient =
            instance ?: synchronized(this) { instance ?: ApiClient(context).also { instance = it } }
    }

    /**
     * Runs on Dispatchers.IO because execute() blocks the calling thread. Amounts are in minor
     * units as Long; quantities are Double.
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
            // With org.json, putting a null value removes the key, so a null siteId, partyId or
            // salesOrderId is left out of the body instead of being sent as null.
            bodyJson.put("siteId", siteId)
            bodyJson.put("partyId", partyId)
            bodyJson.put("salesOrderId", salesOrderId)
            bodyJson.put("lines", linesJson)
            bodyJson.put("notes", "إذن تسليم بضاعة للعميل صادر من تطبيق الأندرويد")

            // The expense object is sent only for a positive amount, so zero or a negative amount
            // creates a note with no expense.
            if (expenseAmountMinor > 0) {
                val expenseJson = JSONObject()
                expenseJson.put("kind", expenseKind ?: "delivery")
                expenseJson.put("amountMinor", expenseAmountMinor)
                expenseJson.put("funding", "cash")
                expenseJson.put("description", expenseDesc ?: "شحن ونقل تسليم الموقع")
                bodyJson.put("expense", expenseJson)
            }

            val bodyStr = bodyJson.toString()
            val request = Request.Builder()
                .url("$baseUrl/api/inventory/delivery-notes")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            // The body is read before the status check so an error message can be parsed from it.
            // An empty or non-JSON body makes JSONObject throw, and the HTTP code is reported
            // instead.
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
            bodyJson.put("dueDate", dueDate)
            val bodyStr = bodyJson.toString()

            val request = Request.Builder()
                .url("$baseUrl/api/commercial/sales-orders")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A success body that is not JSON becomes an empty object. orderNumber is then ""
                // and status is not "approved", so the draft message is returned.
                val resJson = try { JSONObject(resBody) } catch (e: Exception) { JSONObject() }
                val orderNumber = resJson.optString("orderNumber")
                // The message follows the status the server returns, not the "approved" that was
                // requested.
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
     * Returns (google, apple). Any failure, non-2xx status or unparsable body yields (false,
     * false).
     */
    suspend fun getAuthProviders(targetUrl: String? = null): Pair<Boolean, Boolean> = withContext(Dispatchers.IO) {
        val target = targetUrl ?: baseUrl
        try {
            val request = Request.Builder().url("$target/api/auth/providers").get().build()
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val json = JSONObject(response.body?.string() ?: "")
                val google = json.optBoolean("google", false)
                val apple = json.optBoolean("apple", false)
                return@withContext Pair(google, apple)
            }
        } catch (_: Exception) {}
        Pair(false, false)
    }

    suspend fun fetchBranding(companyId: String): CompanyBranding = withContext(Dispatchers.IO) {
        val fallbackBranding = BrandConfig.defaultBranding()
        // Blank ids and "group" never hit the network and always reset the current branding to the
        // default.
        if (companyId.isBlank() || companyId == "group") {
            currentBranding = fallbackBranding
            return@withContext fallbackBranding
        }

        try {
            val request = Request.Builder().url("$baseUrl/api/public/branding?companyId=$companyId").get().build()
            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val json = JSONObject(resBody).optJSONObject("branding")
                if (json != null) {
                    // Each field falls back to the default branding only when its key is absent.
                    // An empty string from the server is kept, except for name, which also falls
                    // back when blank.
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
                    currentBranding = branding
                    saveBranding(branding)
                    return@withContext branding
                }
            }
        } catch (_: Exception) {
            // Fallback to cached if fails
        }

        // Reached on network failure, non-2xx status or a response without "branding". The cached
        // branding is reused only when it belongs to the same companyId; otherwise the default
        // branding replaces it.
        val cached = currentBranding
        if (cached == null || cached.companyId != companyId) {
            currentBranding = fallbackBranding
            return@withContext fallbackBranding
        }
        currentBranding = cached
        cached
    }

    // ── account and shell ──

    /** A device token that the push service gave this install, removed again on logout. */
    val savedDeviceToken: String? get() = prefs.getString("device_token", null)

    fun clearSavedDeviceToken() = prefs.edit().remove("device_token").apply()

    suspend fun removeDeviceToken(token: String? = null): Result<Boolean> =
        withContext(Dispatchers.IO) { DeviceTokenRemover(token, this@ApiClient)() }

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

    private fun getJson(path: String, fallback: String): Result<JSONObject> = try {
        val response = httpClient.newCall(Request.Builder().url("$baseUrl$path").get().build()).execute()
        val resBody = response.body?.string() ?: ""
        if (response.isSuccessful) Result.success(if (resBody.isBlank()) JSONObject() else JSONObject(resBody))
        else Result.failure(Exception(try { JSONObject(resBody).optString("message", fallback) } catch (e: Exception) { "خطأ في الخادم (${response.code})" }))
    } catch (e: Exception) {
        Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
    }

    suspend fun fetchNotifications(): Result<List<AppNotification>> = withContext(Dispatchers.IO) {
        getJson("/api/notifications", "تعذر تحميل التنبيهات").map { json ->
            val arr = json.optJSONArray("notifications") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val n = arr.getJSONObject(i)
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
        }
    }

    suspend fun fetchDemoRoles(): Result<List<DemoRole>> = withContext(Dispatchers.IO) {
        getJson("/api/auth/demo-roles", "تعذر تحميل الأدوار").map { json ->
            val arr = json.optJSONArray("roles") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                DemoRole(role = r.optString("role"), titleArabic = r.optString("titleArabic"), description = r.optString("description"))
            }
        }
    }

    /** Makes [role] the signed-in user's role; the server answers with the changed profile. */
    suspend fun switchRole(role: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/auth/switch-role")
                .post(JSONObject().put("role", role).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = httpClient.newCall(request).execute()
            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(parseProfile(JSONObject(resBody).optJSONObject("user") ?: JSONObject()))
            } else {
                val msg = try { JSONObject(resBody).optString("message", "تعذر تبديل الدور") } catch (e: Exception) { "خطأ في الخادم (${response.code})" }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }

    /** The newest build above [versionCode], or null when this one is the latest. */
    suspend fun checkForUpdate(versionCode: Int = BuildConfig.VERSION_CODE): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        getJson("/api/app/latest-version?platform=android&versionCode=$versionCode", "تعذر التحقق من التحديثات").map { json ->
            val u = json.optJSONObject("update") ?: return@map null
            val info = AppUpdateInfo(
                downloadUrl = u.optString("downloadUrl"),
                versionName = u.optString("versionName"),
                versionCode = u.optInt("versionCode", 0),
                releaseNotes = u.optString("releaseNotes"),
                isMandatory = u.optBoolean("isMandatory", false),
            )
            info.takeIf { it.versionCode > versionCode && it.downloadUrl.isNotBlank() }
        }
    }

    // ── quick path ──

    /** One Idempotency-Key per fast-path body not yet answered, reused when it is sent again. */
    val unansweredKeys: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Posts a quick form or completion action to /api/fast-path/[action]. */
    suspend fun postFastPath(action: String, payload: JSONObject): Result<JSONObject> =
        withContext(Dispatchers.IO) { FastPathPoster(payload, action, this@ApiClient)() }

    /** The quick path's actions, home cards and pick lists for the signed-in user. */
    suspend fun fetchQuickData(): Result<QuickData> = withContext(Dispatchers.IO) {
        getJson("/api/fast-path/context", "تعذر تحميل المسار السريع").map { parseQuickData(it) }
    }

    private fun <T> JSONObject.listOf(name: String, read: (JSONObject) -> T): List<T> {
        val arr = optJSONArray(name) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(read) }
    }

    private fun ref(o: JSONObject) = QuickRef(o.optString("id"), o.optString("label"), o.optString("subtitle"))

    private fun party(o: JSONObject) = QuickParty(o.optString("id"), o.optString("name"), o.optString("phone"), o.optString("taxNumber"))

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
        val completion = j.optJSONObject("completion")?.let { c ->
            QuickCompletion(
                c.listOf("staleOrders") { it }, c.listOf("qcHoldOutputs") { it }, c.listOf("unpaidTickets") { it },
                c.listOf("myUnacknowledgedAlerts") { it }, c.listOf("uninvoiced") { it }, c.listOf("onAccount") { it },
                c.listOf("drafts") { it }, c.listOf("selfApprovals") { it },
            )
        }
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
}
