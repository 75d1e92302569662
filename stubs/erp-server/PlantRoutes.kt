/*
 * Plant production endpoints of the stand-in: production orders (start, close with costs from the
 * standard, reactor stages, shift handovers, documents), standards, quality, plant setup, the
 * control-room snapshot, tanks (dips recompute liters and kg) and finished packs with labels.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

private val STAGES = listOf("loading", "preheat", "pyrolysis", "cooling", "discharge")

private fun now() = Instant.now().toString()

private fun JSONObject.optDoubleOrNull(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

/**
 * Closes a running order: the outputs in [b] are the weighed ones, the standard's other outputs
 * follow its expected yields; costs and loss are worked out from the standard.
 */
internal fun ErpServer.closeOrder(o: JSONObject, b: JSONObject) {
    if (o.optString("status") != "in_progress") throw HttpError(400, "لا يمكن إغلاق أمر غير قيد التشغيل")
    val std = store.find("productionStandards", o.optString("standardId")) ?: throw HttpError(400, "معيار الإنتاج غير موجود")
    val sent = b.optJSONArray("outputs").objects()
    if (sent.isEmpty()) throw HttpError(400, "أدخل وزن ناتج واحد على الأقل")
    val stdOuts = std.getJSONArray("outputs").objects()
    val weighed = mutableMapOf<String, Int>()
    for (s in sent) {
        val itemId = s.optString("itemId")
        if (stdOuts.none { it.optString("itemId") == itemId }) throw HttpError(400, "الصنف $itemId ليس من نواتج المعيار")
        if (s.optInt("qtyKg", 0) <= 0) throw HttpError(400, "وزن الناتج يجب أن يكون أكبر من صفر")
        weighed[itemId] = (weighed[itemId] ?: 0) + s.optInt("qtyKg")
    }
    val inputKg = o.optInt("inputKg")
    val qty = stdOuts.associate { so -> so.optString("itemId") to (weighed[so.optString("itemId")] ?: (inputKg.toLong() * so.optInt("expectedYieldBps") / 10000).toInt()) }
    val outputKg = qty.values.sum()
    if (outputKg > inputKg) throw HttpError(400, "إجمالي النواتج ($outputKg كجم) أكبر من المدخلات ($inputKg كجم)")
    // Cost: the raw input at its price plus the standard conversion per ton, allocated by net realisable value.
    val raw = inputKg * std.optLong("rawPricePerKgMinor")
    val perTon = listOf("electricityPerTonMinor", "laborPerTonMinor", "maintenancePerTonMinor", "packingPerTonMinor", "overheadPerTonMinor").sumOf { std.optLong(it) }
    val conversion = inputKg * perTon / 1000
    val total = raw + conversion
    val nrv = stdOuts.associate { so -> so.optString("itemId") to qty.getValue(so.optString("itemId")) * so.optLong("nrvPerTonMinor") / 1000 }
    val nrvSum = nrv.values.sum().coerceAtLeast(1)
    val outputs = JSONArray()
    stdOuts.forEach { so ->
        val id = so.optString("itemId")
        val alloc = total * nrv.getValue(id) / nrvSum
        outputs.put(JSONObject().put("itemId", id).put("qtyKg", qty.getValue(id)).put("treatment", so.optString("treatment", "main"))
            .put("allocatedCostMinor", alloc).put("unitCostMinor", if (qty.getValue(id) > 0) alloc / qty.getValue(id) else 0))
    }
    // The outputs enter the order's warehouse.
    qty.forEach { (id, kg) -> store.move(o.optString("warehouseSiteId"), id, kg.toDouble()) }
    val loss = inputKg - outputKg
    o.put("status", "completed").put("closedAt", now()).put("outputKg", outputKg).put("lossKg", loss)
        .put("lossBps", if (inputKg > 0) loss * 10000 / inputKg else 0).put("outputs", outputs)
        .put("rawCostMinor", raw).put("conversionStdMinor", conversion).put("totalCostMinor", total)
    b.optString("notes").ifBlank { null }?.let { o.put("notes", it) }
    o.remove("currentStage")
}

internal fun ErpServer.plantRoutes() {
    fun order(id: String) = store.find("productionOrders", id) ?: throw HttpError(404, "أمر الإنتاج غير موجود")
    fun itemName(id: String) = store.find("items", id)?.optString("name")?.ifBlank { null } ?: id

    // ── production orders ──
    get("/api/production/orders") { c -> c.user(); ok("orders" to store.list("productionOrders")) }

    post("/api/production/orders/{id}/start") { c ->
        c.user()
        val o = order(c.param("id"))
        if (o.optString("status") !in listOf("planned", "draft", "")) throw HttpError(400, "لا يمكن بدء أمر ليس في حالة التخطيط")
        val kg = c.body.optInt("inputKg", 0)
        if (kg <= 0) throw HttpError(400, "وزن المدخلات يجب أن يكون أكبر من صفر")
        o.put("status", "in_progress").put("inputKg", kg).put("startedAt", now()).put("currentStage", "loading")
        store.move(o.optString("warehouseSiteId"), o.optString("inputItemId"), -kg.toDouble())
        ok("status" to "in_progress")
    }

    post("/api/production/orders/{id}/close") { c ->
        c.user()
        closeOrder(order(c.param("id")), c.body)
        ok("status" to "completed")
    }

    // Stages only move forward; preheat needs the HSE check and discharge a gas at 50°C or less.
    post("/api/production/orders/{id}/stage") { c ->
        val user = c.user()
        val o = order(c.param("id"))
        if (o.optString("status") != "in_progress") throw HttpError(400, "الأمر ليس قيد التشغيل")
        val stage = c.need("stage")
        if (stage !in STAGES) throw HttpError(400, "مرحلة غير معروفة: $stage")
        if (STAGES.indexOf(stage) <= STAGES.indexOf(o.optString("currentStage", "loading"))) throw HttpError(400, "لا يمكن الرجوع إلى مرحلة سابقة أو تكرارها")
        if (stage == "preheat" && !c.body.optBoolean("hseAcknowledged", false)) throw HttpError(400, "يلزم تأكيد فحص السلامة HSE قبل التسخين")
        val temp = c.body.optDoubleOrNull("gasTempC")
        val press = c.body.optDoubleOrNull("pressureBar")
        if (stage == "discharge" && (temp == null || temp > 50.0)) throw HttpError(400, "لا يمكن التفريغ قبل انخفاض حرارة الغاز إلى 50°C")
        o.put("currentStage", stage)
        val log = o.optJSONArray("stageLog") ?: JSONArray().also { o.put("stageLog", it) }
        log.put(JSONObject().put("stage", stage).put("at", now()).put("by", user.optString("id"))
            .put("hseAcknowledged", c.body.optBoolean("hseAcknowledged")).put("gasTempC", temp ?: JSONObject.NULL).put("pressureBar", press ?: JSONObject.NULL))
        // The readings typed here are the reactor's latest ones in the control room.
        store.find("reactors", o.optString("reactorAssetId"))?.let { r ->
            val reading = r.optJSONObject("latestReading") ?: JSONObject().also { r.put("latestReading", it) }
            temp?.let { reading.put("reactorTempC", it) }
            press?.let { reading.put("pressure1Mpa", it / 10.0) }
        }
        ok("currentStage" to stage)
    }

    post("/api/production/orders/{id}/handover") { c ->
        val user = c.user()
        val o = order(c.param("id"))
        val notes = c.body.optString("notes").ifBlank { throw HttpError(400, "ملاحظات التسليم مطلوبة") }
        val h = store.add("shiftHandovers", JSONObject().put("number", store.nextNumber("HO")).put("orderId", o.optString("id"))
            .put("stage", o.optString("currentStage")).put("notes", notes).put("byUserId", user.optString("id")).put("at", now())
            .put("gasTempC", c.body.optDoubleOrNull("gasTempC") ?: JSONObject.NULL).put("pressureBar", c.body.optDoubleOrNull("pressureBar") ?: JSONObject.NULL))
        ok("handover" to h)
    }

    post("/api/production/orders/{id}/print") { c ->
        c.user()
        val o = order(c.param("id"))
        val type = c.body.optString("type").ifBlank { "production_order" }
        ok("url" to "$baseUrl/api/production/orders/${o.optString("id")}/document?type=$type")
    }

    get("/api/production/orders/{id}/document") { c ->
        val o = order(c.param("id"))
        ok("title" to "أمر إنتاج ${o.optString("orderNumber")}", "type" to (c.query["type"] ?: "production_order"), "order" to o)
    }

    get("/api/production/standards") { c -> c.user(); ok("standards" to store.list("productionStandards")) }

    // ── quality ──
    fun spec(itemId: String) = store.findBy("qualitySpecs", "itemId", itemId)

    fun withinSpec(spec: JSONObject, values: JSONObject): Boolean {
        val ps = spec.getJSONArray("parameters")
        return ps.objects().all { p ->
            val v = values.optDouble(p.optString("key"))
            (!p.has("min") || v >= p.getDouble("min")) && (!p.has("max") || v <= p.getDouble("max"))
        }
    }

    get("/api/quality") { c -> c.user(); ok("results" to store.list("qualityResults"), "specs" to store.list("qualitySpecs")) }

    post("/api/quality/results") { c ->
        val user = c.user()
        val o = store.find("productionOrders", c.need("orderId")) ?: throw HttpError(400, "أمر الإنتاج غير موجود")
        val itemId = c.need("itemId")
        val sp = spec(itemId) ?: throw HttpError(400, "لا توجد مواصفة جودة لهذا الصنف")
        val outs = o.optJSONArray("outputs") ?: JSONArray()
        if (outs.length() > 0 && (0 until outs.length()).none { outs.getJSONObject(it).optString("itemId") == itemId }) {
            throw HttpError(400, "الصنف ليس من نواتج هذا الأمر")
        }
        val values = c.body.optJSONObject("values") ?: JSONObject()
        val ps = sp.getJSONArray("parameters")
        for (i in 0 until ps.length()) {
            val p = ps.getJSONObject(i)
            if (!values.has(p.optString("key"))) throw HttpError(400, "القيمة مطلوبة: ${p.optString("nameAr")}")
        }
        val r = store.add("qualityResults", JSONObject().put("orderId", o.optString("id")).put("itemId", itemId).put("status", "pending")
            .put("values", values).put("withinSpec", withinSpec(sp, values)).put("testedAt", now()).put("testedBy", user.optString("id")), "qr")
        c.body.optString("labRef").ifBlank { null }?.let { r.put("labRef", it) }
        c.body.optString("notes").ifBlank { null }?.let { r.put("notes", it) }
        ok("result" to r)
    }

    // Releasing a result also releases that order's packs from quarantine.
    post("/api/quality/results/{id}/release") { c ->
        c.user()
        val r = store.find("qualityResults", c.param("id")) ?: throw HttpError(404, "نتيجة الفحص غير موجودة")
        if (r.optString("status") != "pending") throw HttpError(400, "النتيجة ليست بانتظار الاعتماد")
        if (!r.optBoolean("withinSpec", true)) throw HttpError(400, "النتيجة خارج حدود المواصفة ولا يمكن اعتمادها")
        r.put("status", "released").put("releasedAt", now())
        store.records("finishedPacks").filter { it.optString("orderId") == r.optString("orderId") && it.optString("status") == "quarantine" }
            .forEach { it.put("status", "released") }
        ok("status" to "released")
    }

    // ── plant setup: progress and readiness follow the steps; tank calibration follows the dips ──
    get("/api/plant-setup") { c ->
        c.user()
        val steps = store.records("plantSetupSteps").map { s ->
            val step = JSONObject(s.toString())
            if (step.optString("key") == "tank_calibration") step.put("done", store.records("plantTanks").all { it.optDoubleOrNull("currentLevelCm") != null })
            step
        }
        val done = steps.count { it.optBoolean("done") }
        ok(
            "steps" to JSONArray(steps),
            "progressPct" to if (steps.isEmpty()) 0 else done * 100 / steps.size,
            "ready" to steps.filter { it.optBoolean("required", true) }.all { it.optBoolean("done") },
        )
    }

    // ── control room ──
    get("/api/plant-ops/control-room") { c ->
        c.user()
        val alarms = store.records("plantAlarms").filter { it.optString("status") == "open" }
        val reactors = store.records("reactors").map { r ->
            val id = r.optString("id")
            val active = store.records("productionOrders").firstOrNull { it.optString("reactorAssetId") == id && it.optString("status") == "in_progress" }
            JSONObject().put("assetId", id).put("name", r.optString("name")).put("code", r.optString("code")).put("siteId", r.optString("siteId"))
                .put("status", r.optString("status")).put("disabledMode", r.opt("disabledMode") ?: JSONObject.NULL)
                .put("activeAlarmCount", alarms.count { it.optString("reactorId") == id })
                .put("latestReading", r.optJSONObject("latestReading") ?: JSONObject.NULL)
                .put("activeOrder", active?.let { JSONObject().put("id", it.optString("id")).put("orderNumber", it.optString("orderNumber")).put("currentStage", it.optString("currentStage")) } ?: JSONObject.NULL)
        }
        ok("reactors" to JSONArray(reactors), "openAlarms" to JSONArray(alarms), "devices" to store.list("plantDevices"))
    }

    // ── tanks: liters from the dip over the tank's height, kg from the oil's density ──
    fun tankJson(t: JSONObject): JSONObject {
        val cap = t.optDouble("capacityLiters", 0.0)
        val level = t.optDoubleOrNull("currentLevelCm")
        val liters = level?.let { cap * it / t.optDouble("heightCm", 1.0) } ?: 0.0
        return JSONObject().put("id", t.optString("id")).put("code", t.optString("code")).put("name", t.optString("name"))
            .put("siteId", t.optString("siteId")).put("itemId", t.optString("itemId")).put("itemName", itemName(t.optString("itemId")))
            .put("capacityLiters", cap).put("currentLevelCm", level ?: JSONObject.NULL).put("currentLiters", liters)
            .put("currentKg", liters * t.optDouble("densityKgPerL", 1.0)).put("fillPct", if (cap > 0) liters * 100 / cap else 0.0)
    }

    get("/api/plant-ops/tanks") { c -> c.user(); ok("tanks" to JSONArray(store.records("plantTanks").map { tankJson(it) })) }

    post("/api/plant-ops/tanks/{id}/dip") { c ->
        val user = c.user()
        val t = store.find("plantTanks", c.param("id")) ?: throw HttpError(404, "التانك غير موجود")
        val level = c.body.optDoubleOrNull("levelCm") ?: throw HttpError(400, "الحقل levelCm مطلوب")
        if (level < 0 || level > t.optDouble("heightCm")) throw HttpError(400, "المنسوب خارج ارتفاع التانك (${t.optDouble("heightCm").toInt()} سم)")
        t.put("currentLevelCm", level)
        val tank = tankJson(t)
        store.add("tankDips", JSONObject().put("tankId", t.optString("id")).put("levelCm", level).put("kind", c.body.optString("kind", "measurement"))
            .put("liters", tank.getDouble("currentLiters")).put("kg", tank.getDouble("currentKg")).put("byUserId", user.optString("id")).put("at", now()))
        ok("tank" to tank)
    }

    // ── finished packs ──
    fun packJson(p: JSONObject) = JSONObject(p.toString()).put("orderNumber", store.find("productionOrders", p.optString("orderId"))?.optString("orderNumber") ?: JSONObject.NULL)
        .put("itemName", itemName(p.optString("itemId"))).put("bayName", store.find("bays", p.optString("bayId"))?.optString("name") ?: p.optString("bayId"))

    get("/api/plant-ops/packs") { c -> c.user(); ok("packs" to JSONArray(store.records("finishedPacks").map { packJson(it) })) }

    post("/api/plant-ops/packs") { c ->
        c.user()
        val o = store.find("productionOrders", c.need("orderId")) ?: throw HttpError(400, "أمر الإنتاج غير موجود")
        if (o.optString("status") !in listOf("in_progress", "planned")) throw HttpError(400, "لا يمكن إنشاء شكارة لأمر غير نشط")
        val net = c.body.optInt("netKg", 0)
        val gross = c.body.optInt("grossKg", 0)
        if (net <= 0) throw HttpError(400, "الوزن الصافي يجب أن يكون أكبر من صفر")
        if (gross < net) throw HttpError(400, "الوزن القائم أقل من الصافي")
        val bag = store.records("finishedPacks").count { it.optString("orderId") == o.optString("id") } + 1
        val p = store.add("finishedPacks", JSONObject().put("orderId", o.optString("id")).put("itemId", c.need("itemId")).put("bayId", c.need("bayId"))
            .put("bagNumber", bag).put("qrCode", "PK-${o.optString("orderNumber")}-$bag").put("grossKg", gross).put("netKg", net)
            .put("status", "quarantine").put("createdAt", now()), "pack")
        ok("pack" to packJson(p))
    }

    post("/api/plant-ops/packs/{id}/print") { c ->
        c.user()
        val p = store.find("finishedPacks", c.param("id")) ?: throw HttpError(404, "الشكارة غير موجودة")
        p.put("labelPrints", p.optInt("labelPrints", 0) + 1)
        ok("url" to "$baseUrl/api/plant-ops/packs/${p.optString("id")}/label?kind=" + c.body.optString("kind", "label"))
    }

    get("/api/plant-ops/packs/{id}/label") { c ->
        val p = store.find("finishedPacks", c.param("id")) ?: throw HttpError(404, "الشكارة غير موجودة")
        ok("label" to packJson(p))
    }
}
