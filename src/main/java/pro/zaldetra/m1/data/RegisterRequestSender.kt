/*
 * Sends a registration request as a JSON POST to /api/auth/register-request and returns the
 * server's message on success or failure. It targets targetUrl when given and the client's baseUrl
 * otherwise.
 */
package pro.zaldetra.m1.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class RegisterRequestSender(
    private val targetUrl: String?,
    private val client: ApiClient,
    private val name: String,
    private val email: String,
    private val phone: String?,
    private val password: String,
    private val requestedJob: String?,
    private val note: String?,
) {
    suspend operator fun invoke(): Result<String> {
        // The path is appended to either base, so targetUrl must be a bare base URL.
        val url = targetUrl ?: client.baseUrl
        return try {
            val payload = JSONObject().apply {
                put("name", name)
                put("email", email)
                // phone, requestedJob and note are left out of the body entirely when null or
                // blank.
                if (!phone.isNullOrBlank()) put("phone", phone)
                put("password", password)
                if (!requestedJob.isNullOrBlank()) put("requestedJob", requestedJob)
                if (!note.isNullOrBlank()) put("note", note)
                // The "website" key is always sent, with an empty value.
                put("website", "")
            }
            val request = Request.Builder()
                .url("$url/api/auth/register-request")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = client.httpClient.newCall(request).execute()
            val raw = response.body?.string().orEmpty()
            // A blank body becomes an empty object so the defaults below apply, while a non-blank
            // non-JSON body throws into the catch.
            val json = if (raw.isNotBlank()) JSONObject(raw) else JSONObject()
            if (response.isSuccessful) {
                // The server's own message wins over the built-in confirmation text.
                Result.success(json.optString("message", "استلمنا طلبك. سيصلك تفعيل الحساب بعد موافقة إدارة الشركة."))
            } else {
                Result.failure(Exception(json.optString("message", "فشل إرسال طلب الانضمام (${response.code})")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
        }
    }
}
