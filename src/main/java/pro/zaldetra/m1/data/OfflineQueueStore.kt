/*
 * Keeps a queue of POST actions as a JSON array in SharedPreferences and later replays them
 * against the API. enqueue adds a record with a random id and a timestamp, and keeps only the
 * newest 50 records. flushAll posts each record with its id as the Idempotency-Key, then rewrites
 * the stored list with the records that should be retried. list parses the stored string again on
 * every call, so each read sees the latest save. enqueue and the final merge in flushAll both lock
 * on the store instance.
 */
package pro.zaldetra.m1.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class OfflineQueueStore(context: Context) {
    private val prefs = context.getSharedPreferences("zaldetra_plant_offline_queue", Context.MODE_PRIVATE)
    private val key = "queued_actions_v1"

    fun list(): List<OfflineQueuedAction> {
        val raw = prefs.getString(key, "[]") ?: "[]"
        // A corrupt stored string gives an empty queue instead of an exception.
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        val out = ArrayList<OfflineQueuedAction>()
        for (i in 0 until arr.length()) {
            // Array entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                OfflineQueuedAction(
                    id = o.optString("id"),
                    labelAr = o.optString("labelAr"),
                    endpoint = o.optString("endpoint"),
                    payloadJson = o.optString("payloadJson"),
                    createdAt = o.optString("createdAt"),
                )
            )
        }
        return out
    }

    fun count(): Int = list().size

    @Synchronized
    fun enqueue(labelAr: String, endpoint: String, payload: JSONObject): Int {
        val list = list().toMutableList()
        list.add(
            OfflineQueuedAction(
                id = UUID.randomUUID().toString(),
                labelAr = labelAr,
                endpoint = endpoint,
                payloadJson = payload.toString(),
                createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
            )
        )
        // The cap drops the oldest entries: with 50 stored, adding one makes 51, and takeLast
        // keeps the second through the fifty-first.
        save(list.takeLast(50))
        // The returned size is read back from storage after the cap, so it is at most 50.
        return count()
    }

    private fun save(items: List<OfflineQueuedAction>) {
        val arr = JSONArray()
        items.forEach { a ->
            val o = JSONObject()
            o.put("id", a.id)
            o.put("labelAr", a.labelAr)
            o.put("endpoint", a.endpoint)
            o.put("payloadJson", a.payloadJson)
            o.put("createdAt", a.createdAt)
            arr.put(o)
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    /**
     * Returns the number of actions sent successfully and the number still queued.
     */
    suspend fun flushAll(apiClient: ApiClient): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val queued = list()
        if (queued.isEmpty()) return@withContext 0 to 0
        var sent = 0
        val remaining = ArrayList<OfflineQueuedAction>()
        for (a in queued) {
            try {
                val base = apiClient.baseUrl
                // An endpoint such as "plants" becomes "/plants" before it is joined to the base
                // URL.
                val path = if (a.endpoint.startsWith("/")) a.endpoint else "/${a.endpoint}"
                val url = base + path
                val request = Request.Builder()
                    .url(url)
                    .header("Idempotency-Key", a.id)
                    .post(a.payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // The response is closed at once, because only its status code is read afterwards.
                val resp = apiClient.httpClient.newCall(request).execute().also { it.close() }
                if (!resp.isSuccessful) {
                    // client errors (4xx) are dropped; other failures stay queued for retry
                    if (resp.code !in 400..499) {
                        remaining.add(a)
                    }
                } else {
                    sent++
                }
            } catch (_: Exception) {
                // Exceptions, such as network errors or a bad URL, keep the action queued.
                remaining.add(a)
            }
        }
        // Replaces the whole stored queue with the actions left over, in their original order, then
        // whatever was enqueued while the flush was sending.
        val kept = synchronized(this@OfflineQueueStore) {
            (remaining + list().filter { n -> queued.none { it.id == n.id } }).also { save(it) }
        }
        sent to kept.size
    }
}
