/*
 * Part of the ERP server stand-in (see ErpServer.kt): team collaboration and calls: channels
 * and their messages, operation cards and their actions, the document search, the team
 * directory and direct chats, and calls ringing on a user's device.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun ErpServer.teamRoutes() {
    fun now(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))

    // A direct chat is open to its two people; any other channel to the roles it lists, or to all.
    fun canSee(channel: JSONObject, user: JSONObject): Boolean {
        val people = channel.optJSONArray("participants").strings()
        if (people.isNotEmpty()) return user.optString("id") in people
        val roles = channel.optJSONArray("roles").strings()
        return roles.isEmpty() || user.optString("role") in roles
    }

    fun channelJson(channel: JSONObject, user: JSONObject): JSONObject {
        val other = channel.optJSONArray("participants").strings().firstOrNull { it != user.optString("id") }
        val name = other?.let { store.find("users", it)?.optString("fullName") } ?: channel.optString("name")
        return json("id" to channel.optString("id"), "name" to name, "category" to channel.optString("category"), "members" to channel.optString("members", "عام"))
    }

    fun visibleChannel(c: Call, id: String): JSONObject =
        store.find("teamChannels", id)?.takeIf { canSee(it, c.user()) } ?: throw HttpError(404, "القناة غير موجودة")

    // The documents that operation cards and the picker name: type -> (collection, number field, Arabic type).
    val docKinds = mapOf(
        "PO" to Triple("purchaseOrders", "orderNumber", "أمر شراء"),
        "SO" to Triple("salesOrders", "orderNumber", "أمر توريد"),
        "GRN" to Triple("goodsReceipts", "number", "إذن استلام"),
        "INV" to Triple("deliveryNotes", "number", "فاتورة / إذن تسليم"),
    )
    val statusAr = mapOf(
        "pending" to "بانتظار الاعتماد", "approved" to "معتمد", "partially_paid" to "مدفوع جزئياً", "paid" to "مدفوع",
        "delivered" to "تم التسليم", "invoiced" to "مفوتر", "comparison" to "مقارنة عروض", "shipped" to "تم الشحن", "completed" to "مكتمل",
    )

    fun amountOf(doc: JSONObject): Long? = doc.optJSONArray("lines").objects().takeIf { l -> l.any { it.has("unitPriceMinor") } }
        ?.sumOf(::lineTotal)

    fun card(type: String, doc: JSONObject): JSONObject {
        val (_, numberKey, typeAr) = docKinds.getValue(type)
        val status = doc.optString("status")
        return json(
            "docType" to type, "docTypeAr" to typeAr, "docId" to doc.optString("id"), "number" to doc.optString(numberKey),
            "date" to doc.optString("date").ifBlank { null }, "statusAr" to (statusAr[status] ?: status.ifBlank { null }),
            "amountMinor" to amountOf(doc),
        )
    }

    fun docFor(op: JSONObject): Pair<String, JSONObject>? {
        val type = op.optString("docType")
        val kind = docKinds[type] ?: return null
        return store.find(kind.first, op.optString("docId"))?.let { type to it }
    }

    fun messageJson(m: JSONObject, user: JSONObject): JSONObject {
        val out = JSONObject(m.toString()).put("isMine", m.optString("senderId") == user.optString("id"))
        val op = m.optJSONObject("operation") ?: return out
        // The card's figures are read from the document itself, so they follow its changes.
        val rows = JSONArray()
        docFor(op)?.let { (_, doc) ->
            store.find("parties", doc.optString("partyId"))?.let { rows.put(json("label" to "الطرف", "value" to it.optString("name"))) }
            amountOf(doc)?.let { rows.put(json("label" to "القيمة", "value" to String.format(Locale.US, "%,.2f ج.م", it / 100.0))) }
            doc.optString("date").takeIf { it.isNotBlank() }?.let { rows.put(json("label" to "التاريخ", "value" to it)) }
        }
        out.getJSONObject("operation").put("rows", rows)
        return out
    }

    get("/api/messages/channels") { c ->
        val user = c.user()
        ok("channels" to JSONArray(store.records("teamChannels").filter { canSee(it, user) }.map { channelJson(it, user) }))
    }

    get("/api/messages/channels/{id}/messages") { c ->
        val channel = visibleChannel(c, c.param("id"))
        val list = store.records("teamMessages").filter { it.optString("channelId") == channel.optString("id") }
        ok("messages" to JSONArray(list.map { messageJson(it, c.user()) }))
    }

    post("/api/messages/channels/{id}/messages") { c ->
        val user = c.user()
        val channel = visibleChannel(c, c.param("id"))
        val text = c.body.optString("text").trim()
        val card = c.body.optJSONObject("card")
        if (text.isBlank() && card == null) throw HttpError(400, "لا يمكن إرسال رسالة فارغة")
        val type = c.body.optString("type", "TEXT").takeIf { it in listOf("TEXT", "VOICE", "IMAGE", "VIDEO") } ?: throw HttpError(400, "نوع الرسالة غير معروف")
        val msg = store.add("teamMessages", json(
            "channelId" to channel.optString("id"), "senderId" to user.optString("id"), "senderName" to user.optString("fullName"),
            "senderRole" to user.optString("roleTitleArabic"), "text" to text, "type" to type, "timestamp" to now(), "card" to card,
        ), "msg")
        ok("message" to messageJson(msg, user))
    }

    // An operation card's action. Approving and rejecting are for its role (or the owner); a
    // decided operation stays decided; "open" answers with the document as it stands.
    post("/api/messages/{id}/operation") { c ->
        val user = c.user()
        val msg = store.find("teamMessages", c.param("id")) ?: throw HttpError(404, "الرسالة غير موجودة")
        visibleChannel(c, msg.optString("channelId"))
        val op = msg.optJSONObject("operation") ?: throw HttpError(400, "الرسالة لا تحمل عملية")
        val role = user.optString("role")
        val mayDecide = role == "OWNER" || role == op.optString("requiredRole")
        val status = op.optString("status", "pending")
        val who = user.optString("fullName")
        var document: JSONObject? = null
        when (val action = c.need("action")) {
            "approve", "reject" -> {
                if (!mayDecide) throw HttpError(403, "هذا الإجراء من اختصاص ${op.optString("requiredRoleTitle")}")
                if (status == "approved" || status == "rejected") throw HttpError(409, "تم البت في هذه العملية مسبقاً")
                op.put("status", if (action == "approve") "approved" else "rejected")
                op.put("note", (if (action == "approve") "اعتمدها " else "رفضها ") + who)
            }
            "receive" -> {
                if (status == "rejected") throw HttpError(409, "لا يمكن استلام عملية مرفوضة")
                op.put("status", "received").put("note", "استلمها $who")
            }
            "request" -> op.put("note", "طلب $who الإجراء من ${op.optString("requiredRoleTitle")}")
            "sign" -> op.put("signedBy", c.need("signer"))
            "open" -> document = docFor(op)?.let { (type, doc) -> card(type, doc) } ?: throw HttpError(404, "المستند غير موجود")
            else -> throw HttpError(400, "إجراء غير معروف")
        }
        ok("message" to messageJson(msg, user), "document" to document)
    }

    get("/api/messages/docs") { c ->
        c.user()
        val q = c.query["q"].orEmpty().trim()
        val docs = docKinds.flatMap { (type, kind) ->
            store.records(kind.first).map { card(type, it) }
                .filter { q.isEmpty() || it.optString("number").contains(q, true) || it.optString("docTypeAr").contains(q) }
        }
        ok("docs" to JSONArray(docs.map {
            json("type" to it.optString("docType"), "typeAr" to it.optString("docTypeAr"), "id" to it.optString("docId"),
                "number" to it.optString("number"), "date" to it.opt("date"), "statusAr" to it.opt("statusAr"))
        }))
    }

    // Everyone in the company but the customers and the user asking.
    get("/api/messages/directory") { c ->
        val me = c.user().optString("id")
        val people = store.records("users").filter { it.optString("id") != me && it.optString("role") != "CUSTOMER" }
        ok("members" to JSONArray(people.map {
            json("id" to it.optString("id"), "name" to it.optString("fullName"), "role" to it.optString("role"), "roleTitle" to it.optString("roleTitleArabic"))
        }))
    }

    post("/api/messages/channels/direct") { c ->
        val user = c.user()
        val other = store.find("users", c.need("userId"))?.takeIf { it.optString("role") != "CUSTOMER" }
            ?: throw HttpError(404, "المستخدم غير موجود")
        if (other.optString("id") == user.optString("id")) throw HttpError(400, "لا يمكن مراسلة نفسك")
        val id = "dm_" + listOf(user.optString("id"), other.optString("id")).sorted().joinToString("_")
        val channel = store.find("teamChannels", id) ?: store.add("teamChannels", json(
            "id" to id, "category" to "مراسلة مباشرة", "members" to "خاص",
            "participants" to JSONArray(listOf(user.optString("id"), other.optString("id"))),
        ))
        ok("channel" to channelJson(channel, user))
    }

    get("/api/calls/incoming") { c ->
        val me = c.user().optString("id")
        val call = store.records("calls").firstOrNull { it.optString("calleeId") == me && it.optString("status") == "ringing" }
        ok("call" to call)
    }

    // A declined call keeps its reason for the caller.
    post("/api/calls/{id}/respond") { c ->
        val call = store.find("calls", c.param("id"))?.takeIf { it.optString("calleeId") == c.user().optString("id") }
            ?: throw HttpError(404, "المكالمة غير موجودة")
        if (call.optString("status") != "ringing") throw HttpError(409, "انتهت المكالمة")
        if (c.body.optBoolean("accepted")) call.put("status", "answered")
        else call.put("status", "declined").put("declineReason", c.need("reason"))
        ok("status" to call.optString("status"))
    }
}
