/*
 * Part of the ERP server stand-in (see ErpServer.kt): sales orders, purchase orders, inventory items
 * and delivery notes, with totals, remaining amounts and stock worked out from the lines.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Sales orders, purchase orders, stock items and delivery notes. Totals are worked out from the
 * lines on every read; a delivery note takes its quantities off its site's stock.
 */
/** A document line's amount: quantity times unit price, in minor units. */
internal fun lineTotal(l: JSONObject): Long = Math.round(l.optDouble("quantity", 0.0) * l.optLong("unitPriceMinor", 0L))

internal fun ErpServer.partyName(id: String): String = store.find("parties", id)?.optString("name").orEmpty()

internal fun ErpServer.commercialRoutes() {
    // The inventory list's site, and the one a delivery note with no site issues from: the seed's first warehouse.
    fun warehouse(): JSONObject? = store.records("sites").firstOrNull { it.optString("kind") == "warehouse" }

    get("/api/commercial/sales-orders") { c ->
        c.user()
        ok("orders" to JSONArray(store.records("salesOrders").map { o ->
            json(
                "id" to o.optString("id"),
                "orderNumber" to o.optString("orderNumber"),
                "partyId" to o.optString("partyId"),
                "customerName" to partyName(o.optString("partyId")),
                "status" to o.optString("status"),
                "date" to o.optString("date"),
                "totalMinor" to o.optJSONArray("lines").objects().sumOf { lineTotal(it) },
            )
        }))
    }

    post("/api/commercial/sales-orders") { c ->
        c.user()
        val partyId = c.body.optString("partyId")
        val party = store.find("parties", partyId)
        if (party == null || party.optString("kind") != "customer") throw HttpError(400, "اختر عميلاً مسجلاً")
        val lines = c.body.optJSONArray("lines").objects()
        if (lines.isEmpty()) throw HttpError(400, "أضف صنفاً واحداً على الأقل")
        var withinStock = true
        val saved = lines.map { l ->
            val item = store.find("items", l.optString("itemId")) ?: throw HttpError(400, "الصنف غير موجود: ${l.optString("itemId")}")
            val qty = l.optDouble("quantity", 0.0)
            if (qty.isNaN() || qty <= 0.0) throw HttpError(400, "الكمية يجب أن تكون أكبر من صفر")
            val price = l.optLong("unitPriceMinor", -1L)
            if (price < 0) throw HttpError(400, "سعر الصنف غير صالح")
            if (qty > store.stock(item.getString("id"))) withinStock = false
            json("itemId" to item.getString("id"), "quantity" to qty, "unitPriceMinor" to price)
        }
        // An approval is granted only when the stock covers every line; otherwise the order
        // waits as a draft.
        val status = if (c.body.optString("status") == "approved" && withinStock) "approved" else "draft"
        val order = store.add("salesOrders", json(
            "orderNumber" to store.freeNumber("salesOrders", "orderNumber", "SO"),
            "partyId" to partyId,
            "status" to status,
            "date" to LocalDate.now().toString(),
            "dueDate" to c.body.optString("dueDate").ifBlank { null },
            "lines" to JSONArray(saved),
        ), "so")
        ok(
            "id" to order.getString("id"), "orderNumber" to order.getString("orderNumber"), "status" to status,
            "totalMinor" to saved.sumOf { lineTotal(it) },
        )
    }

    get("/api/commercial/purchase-orders") { c ->
        c.user()
        ok("orders" to JSONArray(store.records("purchaseOrders").map { o ->
            val lines = o.optJSONArray("lines").objects()
            val total = lines.sumOf { lineTotal(it) }
            json(
                "id" to o.optString("id"),
                "orderNumber" to o.optString("orderNumber"),
                "partyId" to o.optString("partyId"),
                "supplierName" to partyName(o.optString("partyId")),
                "status" to o.optString("status"),
                "date" to o.optString("date"),
                "totalMinor" to total,
                "remainingMinor" to total - o.optLong("paidMinor", 0L),
                "lines" to JSONArray(lines.map { l ->
                    val item = store.find("items", l.optString("itemId"))
                    json(
                        "itemId" to l.optString("itemId"),
                        "itemName" to item?.optString("name").orEmpty(),
                        "unit" to item?.optString("unit").orEmpty(),
                        "quantity" to l.optDouble("quantity", 0.0),
                        "lineTotalMinor" to lineTotal(l),
                    )
                }),
            )
        }))
    }

    get("/api/inventory/items") { c ->
        c.user()
        val site = warehouse()
        ok("items" to JSONArray(store.records("items").map { i ->
            json(
                "id" to i.optString("id"),
                "code" to i.optString("code", i.optString("id")),
                "name" to i.optString("name"),
                "unit" to i.optString("unit"),
                "stock" to store.stock(i.optString("id")),
                "minStock" to i.optDouble("minStock", 0.0),
                "priceMinor" to i.optLong("priceMinor", 0L),
                "siteId" to site?.optString("id"),
                "siteName" to site?.optString("name"),
            )
        }))
    }

    get("/api/inventory/delivery-notes") { c ->
        c.user()
        ok("notes" to JSONArray(store.records("deliveryNotes").map { n ->
            json(
                "id" to n.optString("id"),
                "number" to n.optString("number"),
                "partyName" to partyName(n.optString("partyId")),
                "date" to n.optString("date"),
                "status" to n.optString("status"),
                "siteName" to store.find("sites", n.optString("siteId"))?.optString("name"),
                "salesOrderId" to n.optString("salesOrderId").ifBlank { null },
                "linesCount" to (n.optJSONArray("lines")?.length() ?: 0),
            )
        }))
    }

    post("/api/inventory/delivery-notes") { c ->
        c.user()
        val b = c.body
        val siteId = b.optString("siteId").ifBlank { null }
        val partyId = b.optString("partyId").ifBlank { null }
        val salesOrderId = b.optString("salesOrderId").ifBlank { null }
        if (siteId != null && store.find("sites", siteId) == null) throw HttpError(400, "الموقع غير موجود")
        if (partyId != null && store.find("parties", partyId) == null) throw HttpError(400, "العميل غير موجود")
        if (salesOrderId != null && store.find("salesOrders", salesOrderId)?.optString("partyId") != (partyId ?: "")) {
            throw HttpError(400, "أمر البيع لا يخص هذا العميل")
        }
        val lines = b.optJSONArray("lines").objects()
        if (lines.isEmpty()) throw HttpError(400, "أضف صنفاً واحداً على الأقل")
        val from = siteId ?: warehouse()?.optString("id").orEmpty()
        // Check every line before touching any stock, so a refused note changes nothing.
        val moves = lines.map { l ->
            val item = store.find("items", l.optString("itemId")) ?: throw HttpError(400, "الصنف غير موجود: ${l.optString("itemId")}")
            val qty = l.optDouble("qty", 0.0)
            if (qty.isNaN() || qty <= 0.0) throw HttpError(400, "الكمية يجب أن تكون أكبر من صفر")
            if (qty > store.stockRow(from, item.getString("id")).optDouble("qty", 0.0)) throw HttpError(400, "الرصيد غير كافٍ من ${item.optString("name")}")
            item to qty
        }
        val expense = b.optJSONObject("expense")
        if (expense != null && expense.optLong("amountMinor", 0L) <= 0L) throw HttpError(400, "مبلغ المصروف يجب أن يكون أكبر من صفر")
        moves.forEach { (item, qty) -> store.move(from, item.getString("id"), -qty) }
        val note = store.add("deliveryNotes", json(
            "number" to store.freeNumber("deliveryNotes", "number", "DN"),
            "siteId" to siteId,
            "partyId" to partyId,
            "salesOrderId" to salesOrderId,
            "status" to "delivered",
            "date" to LocalDate.now().toString(),
            "notes" to b.optString("notes"),
            "lines" to JSONArray(moves.map { (item, qty) -> json("itemId" to item.getString("id"), "qty" to qty) }),
            "expense" to expense,
        ), "dn")
        ok("id" to note.getString("id"), "number" to note.getString("number"))
    }
}
