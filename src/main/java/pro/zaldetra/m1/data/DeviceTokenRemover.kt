/*
 * Unregisters a device token with a DELETE whose JSON body carries either the given token or, if
 * that is null, the client's saved one.
 */
package pro.zaldetra.m1.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class DeviceTokenRemover(
    private val token: String?,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<Boolean> {
        val authToken = token ?: client.savedDeviceToken
        // With no token to remove, it reports success without any network call.
        if (authToken.isNullOrBlank()) {
            return Result.success(true)
        }
        return try {
            val url = "${client.baseUrl}/api/messages/device-token"
            val payload = JSONObject().apply {
                put("token", authToken)
            }
            val request = Request.Builder()
                .url(url)
                .delete(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = client.httpClient.newCall(request).execute()
            val success = response.isSuccessful
            response.close()
            // The saved token is cleared once any response arrives, 2xx or not, so the Boolean
            // carries isSuccessful. If execute throws, the saved token is kept.
            client.clearSavedDeviceToken()
            Result.success(success)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
