package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quick path: the context the app's quick screen reads, and /api/fast-path/{action} doing each
 * action's work on the store. A repeated Idempotency-Key gets the first answer and adds nothing.
 */
internal fun ErpServer.quickRoutes() {
    fun arr(list: List<Any>) = JSONArray(list)
    fun ref(id: String, label: String, subtitle: String = "") = json("id" to id, "label" to label, "subtitle" to subtitle)
    fun itemName(id: String) = store.find("items", id)?.optString("name") ?: id
    fun stockRow(siteId: String, itemId: String): JSONObject =
        store.records("stockLevels").firstOrNull { it.optString("siteId") == siteId && it.optString("itemId") == itemId }
            ?: json("siteId" to siteId, "itemId" to itemId, "qty" to 0).also { store.list("stockLevels").put(it) }
    fun move(siteId: String, itemId: String, qty: Double) { stockRow(siteId, itemId).let { it.put("qty", it.optDouble("qty", 0.0) + qty) } }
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
        val orders = store.records("productionOrders").filter { it.optString("status") == "running" }
        val docs = { name: String -> store.records(name).takeLast(10).map { d ->
            json("id" to d.optString("id"), "number" to d.optString("number"), "lines" to d.optJSONArray("lines"))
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
                json("labelAr" to "تذاكر خردة اليوم", "value" to store.records("scrapTickets").size.toString()),
            ))),
            "completion" to json(
                "staleOrders" to arr(orders.filter { it.optInt("daysOpen") > 2 }.map { json("id" to it.optString("id"), "number" to it.optString("number"), "daysOpen" to it.optInt("daysOpen")) }),
                "myUnacknowledgedAlerts" to arr(store.records("plantAlerts").filter { it.optString("status") == "open" }.map { json("id" to it.optString("id"), "title" to it.optString("title"), "message" to it.optString("message")) }),
                "onAccount" to arr(store.records("onAccountRequests")),
                "uninvoiced" to arr(store.records("salesOrders").filter { !it.optBoolean("invoiced") }.map { json("id" to it.optString("id"), "number" to it.optString("number"), "partyName" to it.optString("partyName"), "amountMinor" to it.optLong("totalMinor")) }),
            ),
            "plantContext" to json(
                "defaultStandardId" to (standards.firstOrNull { it.optString("status") == "approved" }?.optString("id") ?: ""),
                "defaultReactorId" to (store.records("reactors").firstOrNull()?.optString("id") ?: ""),
                "defaultShiftCode" to "A",
                "plantSiteId" to "site_2",
                "warehouseSiteId" to "site_1",
                "standards" to arr(standards.filter { it.optString("status") == "approved" }.map { ref(it.optString("id"), it.optString("name")) }),
                "reactors" to store.list("reactors"),
                "machines" to store.list("machines"),
                "openOrders" to arr(orders.map { ref(it.optString("id"), it.optString("number"), "${it.optInt("inputKg")} كجم") }),
                "draftStandards" to arr(standards.filter { it.optString("status") == "draft" }.map { ref(it.optString("id"), it.optString("name")) }),
                "openAlerts" to arr(store.records("plantAlerts").filter { it.optString("status") != "closed" }.map { ref(it.optString("id"), it.optString("title")) }),
                "orderDetails" to arr(orders.map { json("id" to it.optString("id"), "standardId" to it.optString("standardId"), "orderNumber" to it.optString("number"), "inputKg" to it.optInt("inputKg")) }),
                "standardDetails" to arr(standards.map { json("id" to it.optString("id"), "name" to it.optString("name"), "outputs" to it.optJSONArray("outputs")) }),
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
        // Each action saves its record and answers with what the result card shows.
        fun doc(collection: String, prefix: String, record: JSONObject): JSONObject {
            record.put("number", store.nextNumber(prefix)).put("userId", user.optString("id")).put("action", action)
            store.add(collection, record)
            store.add("quickDocs", json("type" to collection, "typeAr" to record.optString("typeAr"), "id" to record.optString("id"),
                "number" to record.optString("number"), "userId" to user.optString("id")), "qdoc")
            return record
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
                    if (sale && stockRow(siteId, itemId).optDouble("qty", 0.0) < qty) throw HttpError(409, "الرصيد لا يكفي: ${item.optString("name")}")
                    val price = if (l.has("unitPriceMinor")) l.optLong("unitPriceMinor") else item.optLong("priceMinor")
                    total += price * qty
                    move(siteId, itemId, if (sale) -qty.toDouble() else qty.toDouble())
                    out.put(json("itemId" to itemId, "itemName" to item.optString("name"), "qty" to qty, "unitPriceMinor" to price))
                }
                val docs = mutableListOf<String>()
                val pending = mutableListOf<String>()
                if (sale) {
                    val so = doc("salesOrders", "SO", json("partyId" to p.optString("id"), "partyName" to p.optString("name"), "siteId" to siteId,
                        "lines" to out, "totalMinor" to total, "invoiced" to b.optBoolean("issueInvoice"), "typeAr" to "أمر بيع"))
                    docs += "أمر بيع ${so.optString("number")} بقيمة ${money(total)} ج.م"
                    if (b.optBoolean("issueInvoice")) {
                        val inv = doc("invoices", "INV", json("salesOrderId" to so.optString("id"), "totalMinor" to total, "typeAr" to "فاتورة"))
                        docs += "فاتورة ${inv.optString("number")}"
                    } else pending += "الفاتورة لم تصدر بعد"
                    b.optJSONObject("received")?.let { r ->
                        val amount = r.optLong("amountMinor")
                        positive(amount, "المبلغ المستلم")
                        val pay = doc("payments", "RCV", json("partyId" to p.optString("id"), "direction" to "in", "amountMinor" to amount, "method" to r.optString("method"),
                            "referenceNumber" to r.optString("referenceNumber"), "bankName" to r.optString("bankName"), "salesOrderId" to so.optString("id"), "typeAr" to "إيصال تحصيل"))
                        docs += "إيصال تحصيل ${pay.optString("number")} بمبلغ ${money(amount)} ج.م"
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
                val pay = doc("payments", if (dir == "in") "RCV" else "PAY", json("partyId" to p.optString("id"), "direction" to dir, "amountMinor" to amount,
                    "method" to b.optString("method"), "referenceNumber" to b.optString("referenceNumber"), "bankName" to b.optString("bankName"),
                    "typeAr" to if (dir == "in") "إيصال تحصيل" else "إذن صرف"))
                if (b.optString("method") == "cheque") store.add("cheques", json("number" to b.optString("referenceNumber"), "partyName" to p.optString("name"),
                    "amountMinor" to amount, "bankName" to b.optString("bankName"), "status" to if (dir == "in") "in_hand" else "issued"), "cheque")
                result(if (dir == "in") "تم تحصيل ${money(amount)} ج.م" else "تم صرف ${money(amount)} ج.م", listOf("${pay.optString("typeAr")} ${pay.optString("number")} · ${p.optString("name")}"))
            }
            else -> throw HttpError(404, "العملية غير معروفة")
        }
        if (key.isNotBlank()) store.add("idempotencyKeys", json("key" to key, "action" to action, "reply" to reply), "idem")
        ok(reply)
    }
}
