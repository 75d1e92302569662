/*
 * Runs a free-text document search with a GET, passing the URL-encoded query as "q" and mapping
 * the response's "docs" array to SearchDocItem values. HTTP errors and thrown exceptions become
 * failure Results with Arabic messages.
 */
package pro.zaldetra.m1.data

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class DocsSearcher(
    private val query: String,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<List<SearchDocItem>> = try {
        // URLEncoder applies form encoding, so a space becomes "+": "inv 12" is sent as q=inv+12.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val request = Request.Builder()
            .url("${client.baseUrl}/api/messages/docs?q=$encoded")
            .get()
            .build()
        val response = client.httpClient.newCall(request).execute()
        val bodyStr = response.body?.string().orEmpty()
        if (response.isSuccessful) {
            val json = JSONObject(bodyStr)
            // A success body without a "docs" array gives an empty list, not a failure.
            val arr = json.optJSONArray("docs") ?: JSONArray()
            val results = mutableListOf<SearchDocItem>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, and the outer catch then
                // reports it as a connection failure.
                val item = arr.getJSONObject(i)
                // type, typeAr, id and number fall back to "" when absent, but date and statusAr
                // stay null unless the key exists.
                results.add(
                    SearchDocItem(
                        type = item.optString("type"),
                        typeAr = item.optString("typeAr"),
                        id = item.optString("id"),
                        number = item.optString("number"),
                        date = if (item.has("date")) item.optString("date") else null,
                        statusAr = if (item.has("statusAr")) item.optString("statusAr") else null
                    )
                )
            }
            Result.success(results)
        } else {
            // The server's "message" is preferred, and a non-JSON body falls back to the
            // status-code text.
            val errMsg = try {
                JSONObject(bodyStr).optString("message", "تعذر البحث عن المستندات")
            } catch (e: Exception) {
                "خطأ في الخادم (${response.code})"
            }
            Result.failure(Exception(errMsg))
        }
    } catch (e: Exception) {
        Result.failure(Exception("تعذر الاتصال بالخادم: ${e.localizedMessage ?: "تحقق من اتصال الإنترنت"}"))
    }
}
