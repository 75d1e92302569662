/*
 * Part of the ERP server stand-in (see ErpServer.kt): scrap tickets, the weighbridge yard and live
 * scale, maintenance machines, plans and work orders, and HSE events.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit

private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun JSONObject.kg(field: String): Int =
    if (has(field)) optInt(field, -1).takeIf { it >= 0 } ?: throw HttpError(400, "قيمة $field غير صالحة") else 0
// payable = net less the impurity deduction; amount = payable kg at the price per ton.
private fun deduction(netKg: Int, bps: Int) = Math.round(netKg * bps / 10000.0).toInt()
private fun amount(payableKg: Int, pricePerTonMinor: Long) = Math.round(payableKg * pricePerTonMinor / 1000.0)

/** Saves a scrap purchase ticket from [b]'s weights and price; its payable kg enter the site's stock. */
internal fun ErpServer.addScrapPurchase(b: JSONObject, site: JSONObject, supplier: JSONObject, item: JSONObject, key: String?): JSONObject {
    val gross = b.kg("grossKg")
    val tare = b.kg("tareKg")
    if (gross <= tare) throw HttpError(400, "وزن القائمة يجب أن يزيد على وزن الفارغة")
    val bps = b.optInt("impurityBps", 0)
    if (bps !in 0..10000) throw HttpError(400, "نسبة الشوائب يجب أن تكون بين 0 و100%")
    val price = b.optLong("pricePerTonMinor", 0L)
    if (price <= 0) throw HttpError(400, "سعر الطن مطلوب")
    val net = gross - tare
    val ded = deduction(net, bps)
    val payable = net - ded
    store.move(site.getString("id"), item.getString("id"), payable.toDouble())
    return store.add("scrapPurchases", json(
        "ticketNumber" to store.nextNumber("SP"), "createdAt" to now(),
        "warehouseSiteId" to site.getString("id"), "supplier" to supplier.optString("name"), "item" to item.optString("name"),
        "truckPlate" to b.optString("truckPlate"), "driverName" to b.optString("driverName").ifBlank { null },
        "grossKg" to gross, "tareKg" to tare, "netKg" to net, "impurityBps" to bps, "deductionKg" to ded,
        "payableKg" to payable, "pricePerTonMinor" to price, "amountMinor" to amount(payable, price),
        "payment" to b.optString("payment", "credit"), "status" to "completed", "notes" to b.optString("notes").ifBlank { null },
        "idempotencyKey" to key,
    ), "sp")
}

/** Opens a corrective work order on [machine]. */
internal fun ErpServer.addWorkOrder(machine: JSONObject, title: String, priority: String, description: String?): JSONObject =
    store.add("workOrders", json(
        "orderNumber" to store.nextNumber("WO"), "title" to title, "priority" to priority,
        "status" to "open", "kind" to "corrective", "assetId" to machine.getString("id"),
        "description" to description, "createdAt" to now(),
    ), "wo")

/**
 * Scrap purchases, the weighbridge yard (live scale, pass 1 / pass 2), maintenance and HSE.
 * Weights are whole kg, impurity in basis points, money in minor units per ton.
 */
internal fun ErpServer.yardRoutes() {
    fun newestFirst(name: String) = JSONArray(store.records(name).reversed())

    // ── scrap purchase tickets ──
    get("/api/scrap-purchases") { c -> c.user(); ok("tickets" to newestFirst("scrapPurchases")) }

    post("/api/scrap-purchases") { c ->
        c.user()
        // A retried offline action carries the key it was queued with, and is stored once.
        c.exchange.requestHeaders.getFirst("Idempotency-Key")?.let { key ->
            store.findBy("scrapPurchases", "idempotencyKey", key)?.let { return@post ok("ticket" to it) }
        }
        val b = c.body
        val site = store.find("sites", c.need("warehouseSiteId")) ?: throw HttpError(404, "الموقع غير موجود")
        val supplier = store.find("parties", c.need("supplierId")) ?: throw HttpError(404, "المورد غير موجود")
        val item = store.find("items", c.need("itemId")) ?: throw HttpError(404, "الصنف غير موجود")
        c.need("truckPlate")
        ok("ticket" to addScrapPurchase(b, site, supplier, item, c.exchange.requestHeaders.getFirst("Idempotency-Key")))
    }

    // ── weighbridge yard ──
    get("/api/weighbridge/yard") { c ->
        c.user()
        val scale = store.data.optJSONObject("liveScale")?.let { s ->
            val age = (Instant.now().epochSecond - s.optLong("at")).toInt()
            json("siteId" to s.opt("siteId"), "weightKg" to s.optInt("weightKg"), "stable" to s.optBoolean("stable"),
                "source" to s.optString("source"), "isLive" to (age <= 60), "ageSeconds" to age)
        }
        val tickets = store.records("yardTickets")
        ok(
            "liveScale" to scale,
            "yardQueue" to JSONArray(tickets.filter { it.optString("status") == "gross_recorded" }),
            "recentTickets" to JSONArray(tickets.filter { it.optString("status") != "gross_recorded" }.reversed()),
            "settings" to json("requireLiveScale" to store.settings.optBoolean("requireLiveScale", false)),
        )
    }

    post("/api/weighbridge/simulate") { c ->
        c.user()
        val b = c.body
        if (!b.has("weightKg")) throw HttpError(400, "الحقل weightKg مطلوب")
        val kg = b.kg("weightKg")
        store.data.put("liveScale", json(
            "siteId" to "site-renewable", "weightKg" to kg, "stable" to b.optBoolean("stable", false),
            "source" to b.optString("source", "rlt400_bt"), "rawFrame" to b.optString("rawFrame").ifBlank { null },
            "at" to Instant.now().epochSecond,
        ))
        ok("ok" to true)
    }

    // Pass 1: the loaded truck enters; its gross is the sent weight or else the live scale.
    post("/api/weighbridge/pass1") { c ->
        c.user()
        val plate = c.need("truckPlate")
        val weight = if (c.body.has("grossKg")) c.body.kg("grossKg") else store.data.optJSONObject("liveScale")?.optInt("weightKg") ?: 0
        if (weight <= 0) throw HttpError(400, "لا توجد قراءة وزن من الميزان")
        if (store.records("yardTickets").any { it.optString("truckPlate") == plate && it.optString("status") == "gross_recorded" }) {
            throw HttpError(409, "الشاحنة $plate موجودة بالفعل في طابور الساحة")
        }
        val supplier = store.find("parties", "supplier-scrap")
        val t = store.add("yardTickets", json(
            "ticketNumber" to store.nextNumber("WB"), "direction" to "inbound", "status" to "gross_recorded",
            "truckPlate" to plate, "partyName" to supplier?.optString("name").orEmpty(),
            "itemName" to store.find("items", "item-scrap-tires")?.optString("name").orEmpty(),
            "scaleDeviceId" to c.body.optString("scaleDeviceId"), "materialReceived" to c.body.optBoolean("materialReceived", true),
            "pass1Kg" to weight, "grossKg" to weight, "tareKg" to 0, "netKg" to 0, "payableKg" to 0, "createdAt" to now(),
        ), "yt")
        ok("ticket" to t)
    }

    // Pass 2: the empty truck leaves; exit weight is the tare and the ticket closes.
    post("/api/weighbridge/pass2") { c ->
        c.user()
        val t = store.find("yardTickets", c.need("ticketId")) ?: throw HttpError(404, "التذكرة غير موجودة")
        if (t.optString("status") != "gross_recorded") throw HttpError(409, "التذكرة مغلقة بالفعل")
        val exit = c.body.kg("exitKg")
        if (exit <= 0) throw HttpError(400, "لا توجد قراءة وزن الخروج")
        if (exit >= t.optInt("pass1Kg")) throw HttpError(400, "وزن الخروج يجب أن يقل عن الوزنة الأولى")
        val bps = c.body.optInt("impurityBps", 0).coerceIn(0, 10000)
        val net = t.optInt("pass1Kg") - exit
        val payable = net - deduction(net, bps)
        t.put("tareKg", exit).put("netKg", net).put("impurityBps", bps).put("payableKg", payable)
            .put("status", "completed").put("closedAt", now()).put("digitalSlipDelivered", c.body.optBoolean("digitalSlipDelivered"))
        if (c.body.has("amountMinor")) t.put("amountMinor", c.body.optLong("amountMinor"))
        ok("ticket" to t)
    }

    // ── maintenance ──
    get("/api/plant-ops/maintenance") { c ->
        c.user()
        ok("machines" to store.list("machines"), "plans" to store.list("maintenancePlans"), "orders" to newestFirst("workOrders"))
    }

    post("/api/plant-ops/work-orders") { c ->
        c.user()
        val machine = store.find("machines", c.need("assetId")) ?: throw HttpError(404, "الآلة غير موجودة")
        val priority = c.body.optString("priority", "medium").ifBlank { "medium" }
        if (priority !in listOf("low", "medium", "high", "urgent")) throw HttpError(400, "الأولوية غير صالحة")
        ok("order" to addWorkOrder(machine, c.need("title"), priority, c.body.optString("description").ifBlank { null }))
    }

    post("/api/plant-ops/work-orders/{id}/close") { c ->
        c.user()
        val o = store.find("workOrders", c.param("id")) ?: throw HttpError(404, "أمر الشغل غير موجود")
        if (o.optString("status") == "completed") throw HttpError(409, "أمر الشغل مغلق بالفعل")
        val downtime = if (c.body.has("downtimeMinutes")) c.body.optInt("downtimeMinutes", -1) else null
        if (downtime != null && downtime < 0) throw HttpError(400, "مدة التوقف غير صالحة")
        o.put("status", "completed").put("completedAt", now()).put("notes", c.body.optString("notes").ifBlank { null })
        if (downtime != null) o.put("downtimeMinutes", downtime)
        ok("order" to o)
    }

    post("/api/plant-ops/machines/{id}/meter") { c ->
        c.user()
        val m = store.find("machines", c.param("id")) ?: throw HttpError(404, "الآلة غير موجودة")
        val hours = c.body.optDouble("runtimeHours", Double.NaN)
        if (hours.isNaN()) throw HttpError(400, "الحقل runtimeHours مطلوب")
        if (hours < m.optDouble("runtimeHours", 0.0)) throw HttpError(400, "قراءة العداد أقل من القراءة السابقة")
        m.put("runtimeHours", hours)
        // A plan by hours falls due once the meter passes its next service reading.
        store.records("maintenancePlans").filter { it.optString("assetId") == m.getString("id") && it.has("dueAtHours") }
            .forEach { it.put("isDue", hours >= it.optDouble("dueAtHours")) }
        ok("machine" to m)
    }

    // ── HSE ──
    get("/api/plant-ops/hse") { c -> c.user(); ok("events" to newestFirst("hseEvents")) }

    post("/api/plant-ops/hse") { c ->
        c.user()
        val b = c.body
        val severity = b.optString("severity", "low").ifBlank { "low" }.lowercase()
        if (severity !in listOf("low", "medium", "high", "critical")) throw HttpError(400, "درجة الخطورة غير صالحة")
        val value = if (b.has("readingValue")) b.optDouble("readingValue") else null
        val limit = if (b.has("readingLimit")) b.optDouble("readingLimit") else null
        val e = store.add("hseEvents", json(
            "siteId" to c.need("siteId"), "kind" to c.need("kind"), "title" to c.need("title"), "severity" to severity,
            "occurredAt" to now(), "description" to b.optString("description").ifBlank { null },
            "readingParam" to b.optString("readingParam").ifBlank { null }, "readingValue" to value, "readingLimit" to limit,
            "exceeds" to (if (value != null && limit != null) value > limit else null),
            "actions" to b.optString("actions").ifBlank { null }, "status" to "open",
        ), "hse")
        ok("event" to e)
    }
}
