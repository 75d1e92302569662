package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant

/**
 * Quick path: the context the app's quick screen reads, and /api/fast-path/{action} doing each
 * action's work on the store. A repeated Idempotency-Key gets the first answer and adds nothing.
 */
internal fun ErpServer.quickRoutes() {
    fun arr(list: List<Any>) = JSONArray(list)
    fun ref(id: String, label: String, subtitle: String = "") = json("id" to id, "label" to label, "subtitle" to subtitle)
    fun itemName(id: String) = store.find("items", id)?.optString("name") ?: id
    // Today's date as the stored instants begin with it.
    fun today() = Instant.now().toString().take(10)
    // Pickers show what the other screens call a record: its name, with its code below.
    fun named(name: String) = store.records(name).map { ref(it.optString("id"), it.optString("name"), it.optString("code")) }
    fun docLines(d: JSONObject) = JSONArray(d.optJSONArray("lines").objects().map { json("itemId" to it.optString("itemId"), "itemName" to itemName(it.optString("itemId")), "qty" to it.optDouble("qty", 0.0)) })
    fun daysOpen(o: JSONObject) = o.optString("startedAt").ifBlank { null }?.let { Duration.between(Instant.parse(it), Instant.now()).toDays().toInt() } ?: 0
    fun result(title: String, docs: List<String> = emptyList(), alerts: List<String> = emptyList(), pending: List<String> = emptyList()) =
        json("title" to title, "docs" to arr(docs), "alerts" to arr(alerts), "pending" to arr(pending))
    fun money(minor: Long) = String.format(java.util.Locale.US, "%,.2f", minor / 100.0)
    fun party(id: String, kind: String): JSONObject {
        if (id.isBlank()) throw HttpError(400, if (kind == "customer") "اختر العميل" else "اختر المورد")
        // A party added in the field arrives by its name and is saved as pending.
        return store.find("parties", id) ?: store.findBy("parties", "name", id)
            ?: store.add("parties", json("name" to id, "kind" to kind, "status" to "pending"), "party")
    }
    fun rec(name: String, id: String, what: String) = store.find(name, id) ?: throw HttpError(404, "$what غير موجود")
    fun positive(n: Number, what: String) { if (n.toDouble() <= 0) throw HttpError(400, "$what يجب أن تكون أكبر من صفر") }

    get("/api/fast-path/context") { c ->
        val role = c.user().optString("role")
        val actions = store.records("quickActions").filter { a ->
            val roles = a.optJSONArray("roles")
            role == "OWNER" || roles == null || (0 until roles.length()).any { roles.optString(it) == role }
        }.map { json("key" to it.optString("key"), "labelAr" to it.optString("labelAr"), "descriptionAr" to it.optString("descriptionAr")) }
        val standards = store.records("productionStandards")
        val orders = store.records("productionOrders").filter { it.optString("status") == "in_progress" }
        val docs = { name: String -> store.records(name).takeLast(10).map { d ->
            json("id" to d.optString("id"), "number" to d.optString("number"), "lines" to docLines(d))
        } }
        val parties = { kind: String -> store.records("parties").filter { it.optString("kind") == kind }.map {
            json("id" to it.optString("id"), "name" to it.optString("name"), "phone" to it.optString("phone"))
        } }
        val pendingApprovals = store.records("pendingApprovals").filter { it.optString("status") == "pending" }
        val needed = listOfNotNull(
            pendingApprovals.size.takeIf { it > 0 }?.let { json("actionKey" to "pending_approvals", "labelAr" to "موافقات معلقة", "count" to it) },
        )
        ok(
            "enabled" to (role != "CUSTOMER" && actions.isNotEmpty()),
            "actions" to arr(actions),
            "home" to json(
                "strip" to null,
                "isEmptyCompany" to false,
                "neededNow" to arr(needed),
                "myRecentDocuments" to arr(store.records("quickDocs").filter { it.optString("userId") == c.user().optString("id") }.takeLast(5)),
            ),
            "pulse" to json("title" to "نبض اليوم", "metrics" to arr(listOf(
                json("labelAr" to "أوامر إنتاج جارية", "value" to orders.size.toString()),
                json("labelAr" to "تذاكر خردة اليوم", "value" to store.records("scrapPurchases").count { it.optString("createdAt").startsWith(today()) }.toString()),
            ))),
            "completion" to json(
                "staleOrders" to arr(orders.filter { daysOpen(it) > 2 }.map { json("id" to it.optString("id"), "number" to it.optString("orderNumber"), "daysOpen" to daysOpen(it)) }),
                "myUnacknowledgedAlerts" to arr(store.records("plantAlerts").filter { it.optString("status") == "open" }.map { json("id" to it.optString("id"), "title" to it.optString("title"), "message" to it.optString("message")) }),
                "onAccount" to arr(store.records("onAccountRequests")),
                "uninvoiced" to arr(store.records("salesOrders").filter { !it.optBoolean("invoiced") }.map { json("id" to it.optString("id"), "number" to it.optString("orderNumber"),
                    "partyName" to partyName(it.optString("partyId")), "amountMinor" to it.optJSONArray("lines").objects().sumOf(::lineTotal)) }),
            ),
            "plantContext" to json(
                "defaultStandardId" to (standards.firstOrNull { it.optString("status") == "approved" }?.optString("id") ?: ""),
                "defaultReactorId" to (store.records("reactors").firstOrNull()?.optString("id") ?: ""),
                "defaultShiftCode" to "A",
                "plantSiteId" to "site_2",
                "warehouseSiteId" to "site_1",
                "standards" to arr(standards.filter { it.optString("status") == "approved" }.map { ref(it.optString("id"), it.optString("name")) }),
                "reactors" to arr(named("reactors")),
                "machines" to arr(named("machines")),
                "openOrders" to arr(orders.map { ref(it.optString("id"), it.optString("orderNumber"), "${it.optInt("inputKg")} كجم") }),
                "draftStandards" to arr(standards.filter { it.optString("status") == "draft" }.map { ref(it.optString("id"), it.optString("name")) }),
                "openAlerts" to arr(store.records("plantAlerts").filter { it.optString("status") != "closed" }.map { ref(it.optString("id"), it.optString("title")) }),
                "orderDetails" to arr(orders.map { json("id" to it.optString("id"), "standardId" to it.optString("standardId"), "orderNumber" to it.optString("orderNumber"), "inputKg" to it.optInt("inputKg")) }),
                "standardDetails" to arr(standards.map { s -> json("id" to s.optString("id"), "name" to s.optString("name"), "outputs" to arr(s.optJSONArray("outputs").objects().map {
                    json("itemId" to it.optString("itemId"), "itemName" to itemName(it.optString("itemId")), "yieldPct" to it.optInt("expectedYieldBps") / 100.0)
                })) }),
            ),
            "dailyContext" to json(
                "recentReceipts" to arr(store.records("goodsReceipts").takeLast(10).map { ref(it.optString("id"), it.optString("number")) }),
                "recentDeliveryNotes" to arr(store.records("deliveryNotes").takeLast(10).map { ref(it.optString("id"), it.optString("number")) }),
                "receiptDocs" to arr(docs("goodsReceipts")),
                "deliveryDocs" to arr(docs("deliveryNotes")),
                "cheques" to arr(store.records("cheques").filter { it.optString("status") in setOf("in_hand", "deposited") }),
                "bankAccounts" to store.list("bankAccounts"),
                "pendingApprovals" to arr(pendingApprovals),
                "reasonCodes" to arr(listOf(ref("wrong_qty", "كمية خاطئة"), ref("wrong_item", "صنف خاطئ"))),
            ),
            "sites" to arr(store.records("sites").map { json("id" to it.optString("id"), "name" to it.optString("name"), "kind" to it.optString("kind")) }),
            "items" to arr(store.records("items").map { json("itemId" to it.optString("id"), "itemName" to it.optString("name"), "unit" to it.optString("unit")) }),
            "stock" to arr(store.records("stockLevels").map { json("siteId" to it.optString("siteId"), "itemId" to it.optString("itemId"), "itemName" to itemName(it.optString("itemId")), "qty" to it.optDouble("qty", 0.0)) }),
            "wallets" to store.list("wallets"),
            "customers" to arr(parties("customer")),
            "suppliers" to arr(parties("supplier")),
        )
    }

    post("/api/fast-path/{action}") { c ->
        val user = c.user()
        val action = c.param("action")
        val key = c.exchange.requestHeaders.getFirst("Idempotency-Key").orEmpty()
        store.records("idempotencyKeys").firstOrNull { it.optString("key") == key && key.isNotBlank() }?.let {
            return@post ok(it.getJSONObject("reply"))
        }
        val b = c.body
        // What the user saved is listed among their recent documents.
        fun recent(collection: String, record: JSONObject, typeAr: String, numberKey: String): JSONObject {
            store.add("quickDocs", json("type" to collection, "typeAr" to typeAr, "id" to record.optString("id"),
                "number" to record.optString(numberKey), "userId" to user.optString("id")), "qdoc")
            return record
        }
        // Each action saves its record, numbered as the collection's other records are, and answers with what the result card shows.
        fun doc(collection: String, prefix: String, record: JSONObject, numberKey: String = "number"): JSONObject {
            record.put(numberKey, store.freeNumber(collection, numberKey, prefix)).put("userId", user.optString("id")).put("action", action)
            store.add(collection, record)
            return recent(collection, record, record.optString("typeAr"), numberKey)
        }
        // Money in or out is a voucher, as the finance screen lists them.
        fun voucher(dirIn: Boolean, p: JSONObject, amount: Long, r: JSONObject): JSONObject {
            val kindAr = if (dirIn) "سند قبض" else "سند صرف"
            return doc("vouchers", if (dirIn) "RV" else "PV", json("kind" to if (dirIn) "receipt" else "payment", "kindAr" to kindAr, "amountMinor" to amount,
                "date" to today(), "partyId" to p.optString("id"), "partyName" to p.optString("name"),
                "description" to (if (dirIn) "تحصيل من " else "صرف إلى ") + p.optString("name"), "method" to r.optString("method"),
                "referenceNumber" to r.optString("referenceNumber"), "bankName" to r.optString("bankName"), "statusAr" to "معتمد", "typeAr" to kindAr))
        }
        val reply: JSONObject = when (action) {
            "sale", "purchase" -> {
                val sale = action == "sale"
                val p = party(b.optString("partyId"), if (sale) "customer" else "supplier")
                val siteId = c.need("siteId")
                val lines = b.optJSONArray("lines") ?: JSONArray()
                if (lines.length() == 0) throw HttpError(400, "أدخل كمية صنف واحد على الأقل")
                var total = 0L
                val out = JSONArray()
                for (i in 0 until lines.length()) {
                    val l = lines.getJSONObject(i)
                    val itemId = l.optString("itemId")
                    val item = rec("items", itemId, "الصنف")
                    val qty = l.optInt("qty")
                    positive(qty, "الكمية")
                    if (sale && store.stockRow(siteId, itemId).optDouble("qty", 0.0) < qty) throw HttpError(409, "الرصيد لا يكفي: ${item.optString("name")}")
                    val price = if (l.has("unitPriceMinor")) l.optLong("unitPriceMinor") else item.optLong("priceMinor")
                    total += price * qty
                    store.move(siteId, itemId, if (sale) -qty.toDouble() else qty.toDouble())
                    // Sales order lines carry a quantity; receipt lines a qty, as delivery notes do.
                    out.put(json("itemId" to itemId, (if (sale) "quantity" else "qty") to qty, "unitPriceMinor" to price))
                }
                val docs = mutableListOf<String>()
                val pending = mutableListOf<String>()
                if (sale) {
                    val so = doc("salesOrders", "SO", json("partyId" to p.optString("id"), "status" to "approved", "date" to today(), "siteId" to siteId,
                        "lines" to out, "invoiced" to b.optBoolean("issueInvoice"), "typeAr" to "أمر بيع"), "orderNumber")
                    docs += "أمر بيع ${so.optString("orderNumber")} بقيمة ${money(total)} ج.م"
                    if (b.optBoolean("issueInvoice")) {
                        val inv = doc("invoices", "INV", json("salesOrderId" to so.optString("id"), "totalMinor" to total, "typeAr" to "فاتورة"))
                        docs += "فاتورة ${inv.optString("number")}"
                    } else pending += "الفاتورة لم تصدر بعد"
                    b.optJSONObject("received")?.let { r ->
                        val amount = r.optLong("amountMinor")
                        positive(amount, "المبلغ المستلم")
                        val pay = voucher(true, p, amount, r).put("salesOrderId", so.optString("id"))
                        docs += "سند قبض ${pay.optString("number")} بمبلغ ${money(amount)} ج.م"
                        if (amount < total) pending += "متبقي ${money(total - amount)} ج.م على العميل"
                    }
                } else {
                    val grn = doc("goodsReceipts", "GRN", json("partyId" to p.optString("id"), "siteId" to siteId, "lines" to out, "totalMinor" to total, "typeAr" to "إذن استلام"))
                    docs += "إذن استلام ${grn.optString("number")} بقيمة ${money(total)} ج.م"
                }
                result(if (sale) "تم البيع لـ ${p.optString("name")}" else "تم الاستلام من ${p.optString("name")}", docs, pending = pending)
            }
            "money" -> {
                val dir = b.optString("direction")
                if (dir != "in" && dir != "out") throw HttpError(400, "اتجاه الحركة غير معروف")
                val p = party(b.optString("partyId"), if (dir == "in") "customer" else "supplier")
                val amount = b.optLong("amountMinor")
                positive(amount, "المبلغ")
                if (b.optString("method") == "cheque" && b.optString("referenceNumber").isBlank()) throw HttpError(400, "رقم الشيك مطلوب")
                val pay = voucher(dir == "in", p, amount, b)
                if (b.optString("method") == "cheque") store.add("cheques", json("number" to b.optString("referenceNumber"), "partyName" to p.optString("name"),
                    "amountMinor" to amount, "bankName" to b.optString("bankName"), "status" to if (dir == "in") "in_hand" else "issued"), "cheque")
                result(if (dir == "in") "تم تحصيل ${money(amount)} ج.م" else "تم صرف ${money(amount)} ج.م", listOf("${pay.optString("typeAr")} ${pay.optString("number")} · ${p.optString("name")}"))
            }
            "scrap_purchase" -> {
                val p = party(b.optString("supplierId"), "supplier")
                val item = rec("items", b.optString("itemId"), "الصنف")
                val site = rec("sites", b.optString("warehouseSiteId").ifBlank { "site_1" }, "الموقع")
                val t = recent("scrapPurchases", addScrapPurchase(b, site, p, item, key.ifBlank { null }), "تذكرة ميزان", "ticketNumber")
                val amount = t.optLong("amountMinor")
                result("تذكرة ميزان ${t.optString("ticketNumber")} · ${p.optString("name")}",
                    listOf("الصافي ${t.optInt("netKg")} كجم · المستحق ${t.optInt("payableKg")} كجم", "القيمة ${money(amount)} ج.م"),
                    pending = if (t.optString("payment") == "credit") listOf("مستحق للمورد ${money(amount)} ج.م") else emptyList())
            }
            "start_order" -> {
                val std = rec("productionStandards", b.optString("standardId"), "المعيار")
                if (std.optString("status") != "approved") throw HttpError(409, "المعيار غير معتمد بعد")
                val reactor = rec("reactors", b.optString("reactorAssetId").ifBlank { throw HttpError(400, "اختر المفاعل") }, "المفاعل")
                val kg = b.optInt("inputKg")
                positive(kg, "كمية الداخل")
                val basis = b.optString("basis", "input_weight")
                if (basis == "run_hours") positive(b.optDouble("plannedRunHours", 0.0), "الساعات المخططة")
                val wh = b.optString("warehouseSiteId").ifBlank { "site_1" }
                // Numbered in the year as the seed's production orders are, apart from purchase orders' PO-0001.
                val o = doc("productionOrders", "PO-${today().take(4)}", json("standardId" to std.optString("id"), "reactorAssetId" to reactor.optString("id"),
                    "inputItemId" to std.optString("inputItemId"), "plannedInputKg" to kg, "inputKg" to kg, "outputKg" to 0, "lossKg" to 0, "lossBps" to 0,
                    "outputs" to JSONArray(), "basis" to basis, "plannedRunHours" to b.optDouble("plannedRunHours", 0.0), "shiftCode" to b.optString("shiftCode"),
                    "plantSiteId" to b.optString("plantSiteId"), "warehouseSiteId" to wh, "status" to "in_progress", "startedAt" to Instant.now().toString(),
                    "currentStage" to "loading", "typeAr" to "أمر إنتاج"), "orderNumber")
                // The input leaves the warehouse for the reactor.
                store.move(wh, std.optString("inputItemId"), -kg.toDouble())
                result("بدأ أمر الإنتاج ${o.optString("orderNumber")}", listOf("${std.optString("name")} · $kg كجم"))
            }
            "close_order" -> {
                val o = rec("productionOrders", b.optString("orderId"), "أمر الإنتاج")
                closeOrder(o, b)
                o.put("actualRunHours", b.optDouble("actualRunHours", 0.0))
                val total = o.optInt("outputKg")
                val yieldPct = if (o.optInt("inputKg") > 0) total * 100 / o.optInt("inputKg") else 0
                result("تم إقفال ${o.optString("orderNumber")}", listOf("المخرجات $total كجم · العائد $yieldPct%"),
                    alerts = if (yieldPct < 70) listOf("العائد $yieldPct% أقل من المعيار") else emptyList())
            }
            "run_hours_calculator" -> {
                val std = rec("productionStandards", b.optString("standardId"), "المعيار")
                val hours = b.optDouble("runHours", 0.0)
                positive(hours, "ساعات التشغيل")
                val input = std.optDouble("kgPerHour", 0.0) * hours
                val lines = std.optJSONArray("outputs").objects().map {
                    "${itemName(it.optString("itemId"))}: ${(input * it.optInt("expectedYieldBps") / 10000).toLong()} كجم"
                }
                store.add("runHoursCalcs", json("standardId" to std.optString("id"), "runHours" to hours, "inputKg" to input.toLong(), "userId" to user.optString("id")), "calc")
                result("المتوقع لـ ${hours.toLong()} ساعة: ${input.toLong()} كجم داخل", lines)
            }
            "report_stop" -> {
                val o = rec("productionOrders", b.optString("orderId"), "أمر الإنتاج")
                val reason = b.optString("stopReason").ifBlank { throw HttpError(400, "سبب التوقف مطلوب") }
                val s = doc("plantStops", "STP", json("orderId" to o.optString("id"), "stopReason" to reason, "description" to b.optString("description"), "typeAr" to "بلاغ توقف"))
                o.put("stopped", true)
                result("تم تسجيل التوقف ${s.optString("number")}", listOf("أمر ${o.optString("orderNumber")} · $reason"), pending = listOf("أمر ${o.optString("orderNumber")} متوقف"))
            }
            "meter_reading" -> {
                val asset = b.optString("assetId").ifBlank { throw HttpError(400, "اختر الماكينة") }
                val kwh = b.optInt("energyKwh")
                positive(kwh, "القراءة")
                val prev = store.records("meterReadings").lastOrNull { it.optString("assetId") == asset }?.optInt("energyKwh")
                if (prev != null && kwh < prev) throw HttpError(400, "القراءة أقل من السابقة ($prev)")
                store.add("meterReadings", json("assetId" to asset, "energyKwh" to kwh, "userId" to user.optString("id")), "mtr")
                result("تم تسجيل قراءة $kwh ك.و.س", if (prev != null) listOf("الاستهلاك منذ آخر قراءة ${kwh - prev} ك.و.س") else emptyList())
            }
            "quality_result" -> {
                val o = rec("productionOrders", b.optString("orderId"), "أمر الإنتاج")
                val decision = b.optString("decision")
                if (decision != "pass" && decision != "reject") throw HttpError(400, "القرار غير معروف")
                val q = doc("qualityResults", "QC", json("orderId" to o.optString("id"), "itemId" to b.optString("itemId"), "status" to if (decision == "pass") "released" else "rejected",
                    "values" to JSONObject(), "withinSpec" to (decision == "pass"), "testedAt" to Instant.now().toString(), "testedBy" to user.optString("id"),
                    "notes" to b.optString("notes").ifBlank { null }, "typeAr" to "نتيجة فحص"))
                result(if (decision == "pass") "تم قبول المخرج" else "تم رفض المخرج", listOf("نتيجة فحص ${q.optString("number")} · ${itemName(b.optString("itemId"))}"),
                    alerts = if (decision == "reject") listOf("حُجز مخرج أمر ${o.optString("orderNumber")}") else emptyList())
            }
            "maintenance_wo" -> {
                val machine = rec("machines", b.optString("assetId").ifBlank { throw HttpError(400, "اختر الماكينة") }, "الماكينة")
                val title = b.optString("title").trim().ifBlank { throw HttpError(400, "عنوان أمر العمل مطلوب") }
                if (b.optInt("downtimeMinutes") < 0) throw HttpError(400, "مدة التوقف غير صحيحة")
                val wo = recent("workOrders", addWorkOrder(machine, title, "medium", null).put("downtimeMinutes", b.optInt("downtimeMinutes")), "أمر صيانة", "orderNumber")
                result("تم فتح أمر الصيانة ${wo.optString("orderNumber")}", listOf(title))
            }
            "approve_standard" -> {
                val std = rec("productionStandards", b.optString("standardId"), "المعيار")
                if (std.optString("status") != "draft") throw HttpError(409, "المعيار معتمد بالفعل")
                std.put("status", "approved").put("approvedBy", user.optString("id")).put("approvedAt", Instant.now().toString())
                result("تم اعتماد ${std.optString("name")}")
            }
            "review_alerts" -> {
                val a = rec("plantAlerts", b.optString("alertId"), "التنبيه")
                when (b.optString("action")) {
                    "acknowledge" -> a.put("status", "acknowledged")
                    "close" -> {
                        val cause = b.optString("rootCause").trim().ifBlank { throw HttpError(400, "السبب الجذري مطلوب لإقفال التنبيه") }
                        a.put("status", "closed").put("rootCause", cause).put("actionTaken", b.optString("actionTaken"))
                    }
                    else -> throw HttpError(400, "الإجراء غير معروف")
                }
                result(if (a.optString("status") == "closed") "تم إقفال التنبيه" else "تم إقرار التنبيه", listOf(a.optString("title")))
            }
            "waste_today" -> {
                // Waste is what the orders closed today took in and did not give out, per shift.
                val byShift = store.records("productionOrders").filter { it.optString("status") == "completed" && it.optString("closedAt").startsWith(today()) }
                    .groupBy { it.optString("shiftCode") }
                    .map { (shift, list) -> "الوردية $shift: ${list.sumOf { it.optInt("inputKg") - it.optInt("outputKg") }} كجم" }
                result("هدر اليوم", byShift.ifEmpty { listOf("لا توجد أوامر مقفلة اليوم") })
            }
            "stock_correction" -> {
                val receipt = when (b.optString("sourceType")) {
                    "goods_receipt" -> true
                    "delivery_note" -> false
                    else -> throw HttpError(400, "نوع المستند غير معروف")
                }
                val d = rec(if (receipt) "goodsReceipts" else "deliveryNotes", b.optString("sourceId"), "المستند")
                val line = d.optJSONArray("lines").objects().firstOrNull { it.optString("itemId") == b.optString("itemId") }
                    ?: throw HttpError(400, "الصنف ليس في المستند")
                val corrected = b.optInt("correctedQty")
                if (corrected < 0) throw HttpError(400, "الكمية المصححة غير صحيحة")
                val diff = corrected - line.optInt("qty")
                store.move(d.optString("siteId").ifBlank { "site_1" }, line.optString("itemId"), if (receipt) diff.toDouble() else -diff.toDouble())
                line.put("qty", corrected)
                val sc = doc("stockCorrections", "ADJ", json("sourceType" to b.optString("sourceType"), "sourceId" to d.optString("id"), "itemId" to line.optString("itemId"),
                    "diff" to diff, "reasonCode" to b.optString("reasonCode"), "reason" to b.optString("reason"), "typeAr" to "تصحيح مخزون"))
                result("تم تصحيح ${d.optString("number")}", listOf("تصحيح ${sc.optString("number")}: ${if (diff >= 0) "+" else ""}$diff"))
            }
            "customer_return", "supplier_return" -> {
                val customer = action == "customer_return"
                val d = rec(if (customer) "deliveryNotes" else "goodsReceipts", b.optString("sourceId"), "المستند")
                val line = d.optJSONArray("lines").objects().firstOrNull { it.optString("itemId") == b.optString("itemId") }
                    ?: throw HttpError(400, "الصنف ليس في المستند")
                val qty = b.optInt("qty")
                positive(qty, "كمية المرتجع")
                if (qty > line.optInt("qty")) throw HttpError(400, "كمية المرتجع أكبر من كمية المستند")
                val site = d.optString("siteId").ifBlank { "site_1" }
                // A damaged customer return does not go back to sellable stock.
                if (customer && b.optString("condition") == "sellable") store.move(site, line.optString("itemId"), qty.toDouble())
                if (!customer) store.move(site, line.optString("itemId"), -qty.toDouble())
                val r = doc("returns", if (customer) "CRN" else "SRN", json("sourceType" to b.optString("sourceType"), "sourceId" to d.optString("id"),
                    "itemId" to line.optString("itemId"), "qty" to qty, "condition" to b.optString("condition"), "reason" to b.optString("reason"),
                    "typeAr" to if (customer) "مرتجع عميل" else "مرتجع لمورد"))
                result("تم تسجيل المرتجع ${r.optString("number")}", listOf("${itemName(line.optString("itemId"))}: $qty من ${d.optString("number")}"))
            }
            "wallet_collect", "wallet_pay" -> {
                val collect = action == "wallet_collect"
                val p = party(b.optString("partyId"), if (collect) "customer" else "supplier")
                val w = rec("wallets", b.optString("walletId"), "المحفظة")
                val amount = b.optLong("amountMinor")
                positive(amount, "المبلغ")
                if (!collect && w.optLong("balanceMinor") < amount) throw HttpError(409, "رصيد المحفظة لا يكفي")
                w.put("balanceMinor", w.optLong("balanceMinor") + if (collect) amount else -amount)
                val m = doc("walletMovements", "WLT", json("walletId" to w.optString("id"), "partyId" to p.optString("id"), "amountMinor" to amount,
                    "direction" to if (collect) "in" else "out", "referenceNumber" to b.optString("referenceNumber"), "typeAr" to "حركة محفظة"))
                result(if (collect) "تم تحصيل ${money(amount)} ج.م على ${w.optString("label")}" else "تم دفع ${money(amount)} ج.م من ${w.optString("label")}",
                    listOf("حركة ${m.optString("number")} · ${p.optString("name")}", "رصيد المحفظة ${money(w.optLong("balanceMinor"))} ج.م"))
            }
            "cheque_deposit" -> {
                val ids = b.optJSONArray("chequeIds") ?: JSONArray()
                if (ids.length() == 0) throw HttpError(400, "اختر الشيك")
                val cheques = (0 until ids.length()).map { rec("cheques", ids.optString(it), "الشيك") }
                cheques.forEach { if (it.optString("status") != "in_hand") throw HttpError(409, "الشيك ${it.optString("number")} ليس في الخزينة") }
                cheques.forEach { it.put("status", "deposited").put("depositBankName", b.optString("depositBankName")) }
                result("تم إيداع ${cheques.size} شيك في ${b.optString("depositBankName")}", cheques.map { "شيك ${it.optString("number")}" }, pending = listOf("انتظار التحصيل"))
            }
            "cheque_collect", "cheque_bounce" -> {
                val ch = rec("cheques", b.optString("chequeId"), "الشيك")
                val collect = action == "cheque_collect"
                if (collect && ch.optString("status") != "deposited") throw HttpError(409, "الشيك لم يودع بعد")
                if (!collect && ch.optString("status") !in setOf("in_hand", "deposited")) throw HttpError(409, "لا يمكن ارتداد هذا الشيك")
                ch.put("status", if (collect) "collected" else "bounced")
                if (!collect) ch.put("bounceReason", b.optString("reason"))
                result(if (collect) "تم تحصيل الشيك ${ch.optString("number")}" else "تم تسجيل ارتداد الشيك ${ch.optString("number")}",
                    listOf("${ch.optString("partyName")} · ${money(ch.optLong("amountMinor"))} ج.م"),
                    alerts = if (collect) emptyList() else listOf("السبب: ${b.optString("reason")}"))
            }
            "bank_statement_photo" -> {
                val acc = rec("bankAccounts", b.optString("bankAccountId"), "الحساب البنكي")
                val text = b.optString("scannedText").trim().ifBlank { throw HttpError(400, "نص الكشف فارغ") }
                val lines = text.lines().filter { it.isNotBlank() }
                val st = doc("bankStatements", "BST", json("bankAccountId" to acc.optString("id"), "scannedText" to text, "lineCount" to lines.size, "typeAr" to "كشف بنكي"))
                result("تم رفع الكشف ${st.optString("number")}", listOf("${acc.optString("label")}: ${lines.size} حركة"), pending = listOf("مطابقة الحركات"))
            }
            "pending_approvals" -> {
                val a = rec("pendingApprovals", b.optString("approvalId").ifBlank { throw HttpError(400, "اختر طلب الموافقة") }, "الطلب")
                val decision = b.optString("decision")
                if (decision != "approve" && decision != "reject") throw HttpError(400, "القرار غير معروف")
                if (a.optString("status") != "pending") throw HttpError(409, "تم البت في الطلب من قبل")
                a.put("status", if (decision == "approve") "approved" else "rejected").put("decidedBy", user.optString("id"))
                result(if (decision == "approve") "تمت الموافقة" else "تم الرفض", listOf(a.optString("titleAr")))
            }
            "request_approval" -> {
                val r = rec("onAccountRequests", b.optString("id"), "الطلب")
                if (r.optString("approvalStatus") == "requested") throw HttpError(409, "طُلبت الموافقة من قبل")
                r.put("approvalStatus", "requested")
                store.add("pendingApprovals", json("kind" to "on_account", "titleAr" to "بيع على الحساب ${r.optString("number")}",
                    "requestedBy" to user.optString("fullName"), "amountMinor" to r.optLong("amountMinor"), "status" to "pending", "sourceId" to r.optString("id")), "appr")
                result("أُرسل طلب الموافقة على ${r.optString("number")}")
            }
            else -> throw HttpError(404, "العملية غير معروفة")
        }
        if (key.isNotBlank()) store.add("idempotencyKeys", json("key" to key, "action" to action, "reply" to reply), "idem")
        ok(reply)
    }
}
