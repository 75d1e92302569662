/*
 * Part of the ERP server stand-in (see ErpServer.kt): the account and shell endpoints: join
 * requests, device tokens, notifications, demo roles and role switching, and the update check.
 */
package pro.zaldetra.m1.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Account and shell: join requests, the push token removed on logout, notifications, the demo
 * roles a user may switch to, and the app's latest release.
 */
internal fun ErpServer.accountRoutes() {
    post("/api/auth/register-request") { c ->
        val b = c.body
        // The hidden "website" field is left empty by people; a filled one is a bot.
        if (b.optString("website").isNotBlank()) throw HttpError(400, "تم رفض الطلب")
        val name = b.optString("name").trim().ifBlank { throw HttpError(400, "الاسم مطلوب") }
        val email = b.optString("email").trim().ifBlank { throw HttpError(400, "البريد الإلكتروني مطلوب") }
        if (b.optString("password").isBlank()) throw HttpError(400, "كلمة المرور مطلوبة")
        if (!email.contains("@")) throw HttpError(400, "البريد الإلكتروني غير صالح")
        if (store.records("users").any { it.optString("email").equals(email, true) } ||
            store.records("registerRequests").any { it.optString("email").equals(email, true) }
        ) throw HttpError(409, "يوجد حساب أو طلب سابق بهذا البريد")
        val number = store.nextNumber("REQ")
        // The password is not kept: the admin who approves sets the account up.
        store.add("registerRequests", json(
            "number" to number, "name" to name, "email" to email, "phone" to b.optString("phone"),
            "requestedJob" to b.optString("requestedJob"), "note" to b.optString("note"), "status" to "pending",
        ), "req")
        ok("message" to "تم استلام طلب الانضمام رقم $number باسم $name، وسيصلك التفعيل بعد موافقة الإدارة")
    }

    route("DELETE", "/api/messages/device-token") { c ->
        val token = c.need("token")
        val rec = store.findBy("deviceTokens", "token", token) ?: throw HttpError(404, "رمز الجهاز غير مسجل")
        store.remove("deviceTokens", rec.getString("id"))
        ok("removed" to true)
    }

    get("/api/notifications") { c ->
        val user = c.user()
        val mine = store.records("notifications").filter {
            it.optString("userId").let { u -> u.isBlank() || u == user.optString("id") }
        }
        ok("notifications" to JSONArray(mine))
    }

    get("/api/auth/demo-roles") { c ->
        c.user()
        ok("roles" to store.list("demoRoles"))
    }

    post("/api/auth/switch-role") { c ->
        val user = c.user()
        val role = c.need("role")
        val demo = store.findBy("demoRoles", "role", role) ?: throw HttpError(400, "الدور غير متاح للتجربة")
        user.put("role", demo.optString("role")).put("roleTitleArabic", demo.optString("titleArabic"))
        ok("user" to userJson(user))
    }

    // The newest release above the app's versionCode, or update: null when it is the latest.
    get("/api/app/latest-version") { c ->
        val current = c.query["versionCode"]?.toIntOrNull() ?: throw HttpError(400, "رقم الإصدار مطلوب")
        val newest = store.records("appReleases").filter { it.optInt("versionCode") > current }
            .maxByOrNull { it.optInt("versionCode") }
        ok("update" to (newest ?: JSONObject.NULL))
    }
}
