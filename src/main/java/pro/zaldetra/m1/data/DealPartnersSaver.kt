/*
 * Replaces a deal's partner list on the server with one PUT whose JSON body holds every partner,
 * then turns the outcome into a Result carrying a user-facing message. The blocking OkHttp execute
 * runs inside the suspend function, so the caller picks the dispatcher.
 */
package pro.zaldetra.m1.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class DealPartnersSaver(
    private val partners: List<DealPartner>,
    private val client: ApiClient,
    private val id: String,
) {
    suspend operator fun invoke(): Result<String> = try {
        val partnersArray = JSONArray()
        // Partners are sent in list order, and an empty list still sends an empty "partners"
        // array.
        for (p in partners) {
            partnersArray.put(JSONObject().apply {
                put("partnerName", p.partnerName)
                put("kind", p.kind)
                put("shareBp", p.shareBp)
                put("capitalMinor", p.capitalMinor)
            })
        }
        val payload = JSONObject().apply {
            put("partners", partnersArray)
        }
        val request = Request.Builder()
            .url("${client.baseUrl}/api/deals/$id/partners")
            .put(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val response = client.httpClient.newCall(request).execute()
        val bodyStr = response.body?.string().orEmpty()
        if (response.isSuccessful) {
            Result.success("تم حفظ بيانات الشركاء بنجاح")
        } else {
            // A missing "message" key yields the default text, while a blank or non-JSON body
            // throws and falls back to the status-code text.
            val msg = try {
                JSONObject(bodyStr).optString("message", "فشل حفظ الشركاء")
            } catch (e: Exception) {
                "خطأ (${response.code})"
            }
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        // Errors from building the JSON, the request or the call all end up here as a
        // connection-failure message.
        Result.failure(Exception("تعذر الاتصال: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
    }
}
