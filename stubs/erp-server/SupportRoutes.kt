/*
 * Part of the ERP server stand-in (see ErpServer.kt): support inquiries sent from the help screen.
 */
package pro.zaldetra.m1.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Stores each inquiry with its sender and a ticket number. */
internal fun ErpServer.supportRoutes() {
    post("/api/support/inquiries") { c ->
        val user = c.user()
        val notes = c.body.optString("notes").trim()
        if (notes.isEmpty()) throw HttpError(400, "تفاصيل الاستفسار مطلوبة")
        val inquiry = store.add("supportInquiries", json(
            "number" to store.nextNumber("SUP"),
            "type" to c.body.optString("type"),
            "priority" to c.body.optString("priority"),
            "notes" to notes,
            "userId" to user.optString("id"),
            "createdAt" to Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
        ), "inq")
        ok("id" to inquiry.getString("id"), "number" to inquiry.getString("number"))
    }
}
