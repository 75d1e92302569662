package pro.zaldetra.m1.data

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// POSTs [payload] to the fast-path [action] route.
//
// Idempotency: the same logical send carries the same Idempotency-Key across
// retries. One UUID is kept per distinct (action, payload) body in
// `unansweredKeys` and reused on every retry of that body. Once a response has
// arrived (2xx or not) the key is removed; if the call throws before a response
// arrives, the key stays so a retry of the same body reuses it.
internal class FastPathPoster(
    private val payload: JSONObject,
    private val action: String,
    private val client: ApiClient,
) {
    /**
     * The key is taken before the call and dropped only after a response, so a throw before any
     * response leaves it in place for the retry.
     */
    suspend operator fun invoke(): Result<JSONObject> = try {
        val json = payload.toString()
        // Both the route and the serialized body form the map key, so the same payload sent to two
        // actions gets two separate keys.
        val bodyId = "$action|$json"
        // Reuse one idempotency key per in-flight distinct body.
        val key = client.unansweredKeys.getOrPut(bodyId) { UUID.randomUUID().toString() }
        val request = Request.Builder()
            .url("${client.baseUrl}/api/fast-path/$action")
            .header("Idempotency-Key", key)
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val response = client.httpClient.newCall(request).execute()
        // A response arrived -> retire the key.
        client.unansweredKeys.remove(bodyId)
        val raw = response.body?.string().orEmpty()
        // A body that is not JSON is read as an empty object, so a 2xx with such a body still
        // succeeds with `{}`.
        val responseJson = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
        if (response.isSuccessful) Result.success(responseJson)
        else {
            val m = responseJson.optString("message")
            // A missing or blank server message falls back to a text carrying the HTTP status
            // code.
            Result.failure(Exception(m.ifBlank { "تعذر التنفيذ (${response.code})" }))
        }
    } catch (e: Exception) {
        // If no response arrived, the key is still kept for the caller's retry.
        Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من الشبكة"}"))
    }
}
