/*
 * Deals, finance vouchers, the chart of accounts and the advisor. Deals keep their inputs in the
 * store (quantities, cost, revenue, partners) and every figure the app shows is worked out here.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.Base64
import java.util.Locale

private fun money(minor: Long) = String.format(Locale.US, "%,.2f", minor / 100.0)

private fun round1(x: Double) = Math.round(x * 10) / 10.0

/** A deal's figures from its stored inputs and its landed/selling expenses. */
private fun ErpServer.dealFigures(d: JSONObject): JSONObject {
    val id = d.getString("id")
    val expenses = store.records("dealExpenses").filter { it.optString("dealId") == id }
    val landed = expenses.filter { it.optString("stage") == "landed" }.sumOf { it.optLong("amountMinor") }
    val selling = expenses.filter { it.optString("stage") == "selling" }.sumOf { it.optLong("amountMinor") }
    val received = d.optDouble("receivedQty", 0.0)
    val sold = d.optDouble("soldQty", 0.0)
    val billed = d.optDouble("billedQty", 0.0)
    val cost = d.optLong("totalCostMinor")
    val revenue = d.optLong("revenueMinor")
    val avgCost = if (received > 0) Math.round(cost / received) else 0L
    val avgLanded = if (received > 0) Math.round((cost + landed) / received) else 0L
    val remaining = received - sold
    val profit = revenue - Math.round(sold * avgLanded) - selling
    val status = when {
        received <= 0.0 -> "not_received"
        remaining > 0.0 -> "open"
        else -> "closed"
    }
    val company = store.find("parties", d.optString("supplierId"))
    return JSONObject(d.toString()).apply {
        put("status", status)
        put("phaseAr", when (status) { "not_received" -> "بانتظار الاستلام"; "open" -> "في المخزن - جاري البيع"; else -> "مقفولة" })
        put("supplierName", company?.optString("name").orEmpty())
        put("unbilledQty", (sold - billed).coerceAtLeast(0.0))
        put("soldQtyLifetime", sold)
        put("remainingQty", remaining)
        put("landedCostMinor", landed)
        put("sellingCostMinor", selling)
        put("avgCostPerUnitMinor", avgCost)
        put("avgLandedUnitCostMinor", avgLanded)
        put("landedTotalCostMinor", cost + landed)
        put("remainingValueMinor", Math.round(remaining * avgLanded))
        put("profitMinor", profit)
        put("marginPct", if (revenue > 0) round1(profit * 100.0 / revenue) else 0.0)
        // What each unit still in stock is expected to earn, at the average price sold so far.
        put("projectedProfitMinor", profit + if (sold > 0) Math.round(remaining * (revenue / sold - avgLanded)) else 0L)
    }
}

/** The deals dated inside [from, to] (ISO dates compare as strings), with their figures. */
private fun ErpServer.dealsIn(c: Call): List<JSONObject> {
    val from = c.query["from"].orEmpty().ifBlank { "0000-01-01" }
    val to = c.query["to"].orEmpty().ifBlank { "9999-12-31" }
    if (from > to) throw HttpError(400, "تاريخ البداية بعد تاريخ النهاية")
    val deals = store.records("deals").filter { it.optString("date") in from..to }.map { dealFigures(it) }
    val totalProfit = deals.sumOf { it.optLong("profitMinor").coerceAtLeast(0L) }
    deals.forEach { it.put("contributionPct", if (totalProfit > 0) round1(it.optLong("profitMinor") * 100.0 / totalProfit) else 0.0) }
    return deals
}

private fun ErpServer.dealShares(deal: JSONObject): JSONArray = JSONArray().apply {
    deal.optJSONArray("partners").objects().forEach { p ->
        val bp = p.optInt("shareBp")
        put(json("partnerId" to p.optString("id"), "realizedMinor" to deal.optLong("profitMinor") * bp / 10000,
            "projectedMinor" to deal.optLong("projectedProfitMinor") * bp / 10000))
    }
}

private fun ErpServer.chartTotals(item: JSONObject, children: Map<String, List<JSONObject>>): Pair<Long, Long> {
    val start = store.settings.optString("chartPeriodStart", "2026-01-01")
    val prevStart = LocalDate.parse(start).minusYears(1).toString()
    val sign = if (item.optString("type") == "revenue") -1 else 1
    var cur = 0L
    var prev = 0L
    store.records("chartEntries").filter { it.optString("itemId") == item.optString("id") }.forEach { e ->
        val amount = sign * (e.optLong("debitMinor") - e.optLong("creditMinor"))
        val date = e.optString("date")
        if (date >= start) cur += amount else if (date >= prevStart) prev += amount
    }
    children[item.optString("id")].orEmpty().forEach { ch -> chartTotals(ch, children).let { cur += it.first; prev += it.second } }
    return cur to prev
}

private fun ErpServer.chartNode(item: JSONObject, children: Map<String, List<JSONObject>>, level: Int): JSONObject {
    val (cur, prev) = chartTotals(item, children)
    return JSONObject(item.toString()).put("level", level).put("totalMinor", cur).put("prevTotalMinor", prev)
        .put("children", JSONArray(children[item.optString("id")].orEmpty().map { chartNode(it, children, level + 1) }))
}

/** The advisor's answer, worked out from the store; a topic outside the user's role is refused. */
private fun ErpServer.advisorAnswer(question: String, role: String): JSONObject {
    store.settings.optJSONArray("advisorRestricted").objects().forEach { rule ->
        val roles = rule.optJSONArray("roles").strings()
        if (question.contains(rule.optString("keyword")) && role !in roles) {
            return json("answer" to "هذا السؤال عن ${rule.optString("keyword")} خارج صلاحيات دورك.", "blockedByRbac" to true)
        }
    }
    val deals = store.records("deals").map { dealFigures(it) }
    val answer = when {
        question.contains("ربح") -> {
            val best = deals.maxByOrNull { it.optLong("profitMinor") }
            "أكثر الصفقات ربحية: ${best?.optString("itemName")} (${best?.optString("poNumber")}) بربح ${money(best?.optLong("profitMinor") ?: 0)} ج.م. " +
                "إجمالي ربح الصفقات ${money(deals.sumOf { it.optLong("profitMinor") })} ج.م."
        }
        question.contains("المخزون") -> "قيمة المخزون المتبقي من الصفقات ${money(deals.sumOf { it.optLong("remainingValueMinor") })} ج.م."
        question.contains("إيرادات") || question.contains("مصروفات") ->
            "إيرادات الصفقات ${money(deals.sumOf { it.optLong("revenueMinor") })} ج.م، ومصروفاتها ${money(store.records("dealExpenses").sumOf { it.optLong("amountMinor") })} ج.م."
        question.contains("السيولة") -> {
            val vouchers = store.records("vouchers")
            val inflow = vouchers.filter { it.optString("kind") == "receipt" }.sumOf { it.optLong("amountMinor") }
            val outflow = vouchers.filter { it.optString("kind") != "receipt" }.sumOf { it.optLong("amountMinor") }
            "صافي حركة الصندوق ${money(inflow - outflow)} ج.م (مقبوضات ${money(inflow)} ومدفوعات ${money(outflow)})."
        }
        else -> return json("answer" to "لم أجد إجابة لهذا السؤال؛ اسأل عن الربح أو المخزون أو الإيرادات أو السيولة.", "isFallback" to true)
    }
    return json("answer" to answer)
}

/** A mono 8 kHz 8-bit WAV tone, 40 ms per character of the text. */
private fun toneWav(text: String): ByteArray {
    val samples = (text.length * 320).coerceIn(800, 80_000)
    val data = ByteArray(samples) { i -> (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toByte() }
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + samples); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(samples)
    }
    return header.array() + data
}

internal fun ErpServer.financeRoutes() {
    get("/api/deals") { c -> c.user(); ok("deals" to JSONArray(dealsIn(c))) }

    get("/api/deals/summary") { c ->
        c.user()
        val deals = dealsIn(c)
        ok(
            "dealsCount" to deals.size,
            "openDealsCount" to deals.count { it.optString("status") == "open" },
            "totalCostMinor" to deals.sumOf { it.optLong("totalCostMinor") },
            "revenueMinor" to deals.sumOf { it.optLong("revenueMinor") },
            "profitMinor" to deals.sumOf { it.optLong("profitMinor") },
            "remainingValueMinor" to deals.sumOf { it.optLong("remainingValueMinor") },
        )
    }

    // The trip report: revenue less the cost of what was sold and every expense dated in the range.
    get("/api/deals/trade-report") { c ->
        c.user()
        val deals = dealsIn(c)
        val from = c.query["from"].orEmpty()
        val to = c.query["to"].orEmpty()
        val expenses = store.records("dealExpenses").filter { it.optString("date") in from.ifBlank { "0000" }..to.ifBlank { "9999" } }
        val byKind = { stage: String ->
            JSONArray(expenses.filter { it.optString("stage") == stage }.groupBy { it.optString("kind") }
                .map { (k, v) -> json("kind" to k, "amountMinor" to v.sumOf { it.optLong("amountMinor") }) })
        }
        val revenue = deals.sumOf { it.optLong("revenueMinor") }
        val cost = deals.sumOf { Math.round(it.optDouble("soldQty", 0.0) * it.optLong("avgCostPerUnitMinor")) }
        val expensesTotal = expenses.sumOf { it.optLong("amountMinor") }
        ok(
            "fromDate" to from, "toDate" to to, "revenueMinor" to revenue, "costMinor" to cost,
            "expensesTotalMinor" to expensesTotal, "profitMinor" to revenue - cost - expensesTotal,
            "expenses" to JSONArray(expenses.map { json("nameAr" to it.optString("nameAr"), "amountMinor" to it.optLong("amountMinor"), "kind" to it.optString("kind")) }),
            "landedCostsByKind" to byKind("landed"), "sellingCostsByKind" to byKind("selling"),
        )
    }

    get("/api/deals/{id}") { c ->
        c.user()
        val deal = dealFigures(store.find("deals", c.param("id")) ?: throw HttpError(404, "الصفقة غير موجودة"))
        val shares = dealShares(deal)
        deal.optJSONArray("partners").objects().forEachIndexed { i, p -> p.put("profitShareMinor", shares.getJSONObject(i).optLong("realizedMinor")) }
        ok("deal" to deal, "partners" to deal.optJSONArray("partners"), "shares" to shares)
    }

    // The whole partner list replaces the old one; the shares may not pass 100%.
    route("PUT", "/api/deals/{id}/partners") { c ->
        c.user()
        val deal = store.find("deals", c.param("id")) ?: throw HttpError(404, "الصفقة غير موجودة")
        val partners = c.body.optJSONArray("partners").objects()
        if (partners.any { it.optString("partnerName").isBlank() }) throw HttpError(400, "اسم الشريك مطلوب")
        if (partners.any { it.optInt("shareBp") < 0 } || partners.sumOf { it.optInt("shareBp") } > 10000) {
            throw HttpError(400, "مجموع حصص الشركاء يتجاوز 100%")
        }
        deal.put("partners", JSONArray(partners.mapIndexed { i, p ->
            json("id" to "${deal.getString("id")}_p${i + 1}", "partnerName" to p.optString("partnerName").trim(),
                "kind" to p.optString("kind", "external"), "shareBp" to p.optInt("shareBp"), "capitalMinor" to p.optLong("capitalMinor"))
        }))
        ok("partners" to deal.getJSONArray("partners"))
    }

    get("/api/finance/vouchers") { c ->
        c.user()
        ok("vouchers" to JSONArray(store.records("vouchers").sortedByDescending { it.optString("date") }))
    }

    post("/api/finance/vouchers") { c ->
        c.user()
        val amount = c.body.optLong("amountMinor")
        if (amount <= 0) throw HttpError(400, "المبلغ يجب أن يكون أكبر من صفر")
        val description = c.need("description")
        val kind = c.body.optString("kind", "expense")
        val voucher = store.add("vouchers", json(
            "number" to store.freeNumber("vouchers", "number", if (kind == "expense") "EXP" else "PV"), "kind" to kind,
            "kindAr" to if (kind == "expense") "سند مصروف" else "سند صرف", "amountMinor" to amount,
            "date" to LocalDate.now().toString(), "description" to description,
            "method" to c.body.optString("method", "cash"), "statusAr" to "معتمد",
        ))
        ok(voucher)
    }

    // What is still owed on each supplier's bills, split between oils and the other products.
    get("/api/finance/supplier-payments") { c ->
        c.user()
        val owed = store.records("supplierBills").groupBy { it.optString("partyId") }.mapNotNull { (partyId, bills) ->
            val due = { cat: String? -> bills.filter { cat == null || it.optString("category") == cat }.sumOf { it.optLong("amountMinor") - it.optLong("paidMinor") } }
            if (due(null) <= 0) null
            else json("partyName" to partyName(partyId), "owedMinor" to due(null),
                "oilsMinor" to due("oils"), "otherMinor" to due(null) - due("oils"))
        }
        ok("suppliers" to JSONArray(owed))
    }

    get("/api/chart/tree") { c ->
        c.user()
        val type = c.query["type"].orEmpty().ifBlank { "expense" }
        val items = store.records("chartItems").filter { it.optString("type") == type }
        val children = items.filter { !it.isNull("parentId") && it.optString("parentId").isNotBlank() }.groupBy { it.optString("parentId") }
        val roots = items.filter { it.isNull("parentId") || it.optString("parentId").isBlank() }.map { chartNode(it, children, 0) }
        ok("roots" to JSONArray(roots), "totalMinor" to roots.sumOf { it.optLong("totalMinor") },
            "prevTotalMinor" to roots.sumOf { it.optLong("prevTotalMinor") })
    }

    // An item's entries and those of its descendants, oldest first, with the running balance.
    get("/api/chart/items/{id}/statement") { c ->
        c.user()
        val item = store.find("chartItems", c.param("id")) ?: throw HttpError(404, "البند غير موجود")
        val ids = mutableSetOf(item.getString("id"))
        while (true) {
            val more = store.records("chartItems").filter { it.optString("parentId") in ids && it.getString("id") !in ids }
            if (more.isEmpty()) break
            more.forEach { ids += it.getString("id") }
        }
        val sign = if (item.optString("type") == "revenue") -1 else 1
        var balance = 0L
        val lines = store.records("chartEntries").filter { it.optString("itemId") in ids }.sortedBy { it.optString("date") }.map { e ->
            balance += sign * (e.optLong("debitMinor") - e.optLong("creditMinor"))
            JSONObject(e.toString()).put("balanceMinor", balance)
        }
        ok("itemId" to item.getString("id"), "code" to item.optString("code"), "nameAr" to item.optString("nameAr"),
            "fromDate" to lines.firstOrNull()?.optString("date").orEmpty(), "toDate" to lines.lastOrNull()?.optString("date").orEmpty(),
            "openingBalanceMinor" to 0L, "totalDebitMinor" to lines.sumOf { it.optLong("debitMinor") },
            "totalCreditMinor" to lines.sumOf { it.optLong("creditMinor") }, "closingBalanceMinor" to balance, "lines" to JSONArray(lines))
    }

    // A child takes its parent's code plus its place among the siblings: 52 -> 521, 522…
    post("/api/chart/items") { c ->
        c.user()
        val name = c.need("nameAr").trim()
        val parentId = c.body.optString("parentId").ifBlank { null }
        val parent = parentId?.let { store.find("chartItems", it) ?: throw HttpError(404, "البند الأب غير موجود") }
        val type = parent?.optString("type") ?: c.body.optString("type", "expense")
        val siblings = store.records("chartItems").filter { it.optString("parentId") == parentId.orEmpty() && it.optString("type") == type }
        if (siblings.any { it.optString("nameAr") == name }) throw HttpError(409, "يوجد بند بنفس الاسم")
        val code = if (parent != null) parent.optString("code") + (siblings.size + 1)
        else ((store.records("chartItems").filter { it.isNull("parentId") }.maxOfOrNull { it.optString("code").toIntOrNull() ?: 0 } ?: 0) + 1).toString()
        ok(store.add("chartItems", json("code" to code, "nameAr" to name, "type" to type).apply { parentId?.let { put("parentId", it) } }))
    }

    post("/api/advisor/ask") { c ->
        val user = c.user()
        ok(advisorAnswer(c.need("question"), user.optString("role")))
    }

    post("/api/advisor/tts") { c ->
        c.user()
        if (!store.settings.optBoolean("ttsEnabled", true)) throw HttpError(503, "خدمة تحويل النص إلى صوت غير متاحة حالياً")
        ok("format" to "wav", "audioBase64" to Base64.getEncoder().encodeToString(toneWav(c.need("text"))))
    }
}
