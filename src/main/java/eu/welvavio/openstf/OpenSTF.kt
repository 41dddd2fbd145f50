/*
 * Wraps an STF server's REST API under one bearer token, and every call goes through request,
 * which turns a non-2xx status or a false success flag into an IllegalStateException. devices
 * lists Device handles, each carrying the DeviceInfo it was listed with. A device is taken with
 * control, given an adb address by remoteConnect, refetched by current and given back by revoke.
 */
package eu.welvavio.openstf

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import kotlin.time.Duration
import kotlinx.coroutines.future.await
import org.json.JSONObject

/** Client of STF's REST API, acting as the owner of the access token. */
class OpenSTF(scheme: String, host: String, private val accessToken: String) {
    private val baseUrl = "$scheme://$host/api/v1"
    private val client = HttpClient.newHttpClient()

    suspend fun devices(): List<Device> =
        request("GET", "/devices").getJSONArray("devices").map { Device(DeviceInfo(it as JSONObject)) }

    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val response = client.sendAsync(
            HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .method(method, body?.let { BodyPublishers.ofString(it.toString()) } ?: BodyPublishers.noBody())
                .build(),
            BodyHandlers.ofString()
        ).await()
        // A body that isn't JSON becomes an empty object, so the status check still runs and the
        // description in the message is empty.
        val json = runCatching { JSONObject(response.body()) }.getOrDefault(JSONObject())
        // A reply without a success flag counts as success; a 401 whose description is Bad access
        // token gives a message ending "401 Bad access token".
        if (response.statusCode() !in 200..299 || !json.optBoolean("success", true)) {
            throw IllegalStateException("STF $method $path: ${response.statusCode()} ${json.optString("description")}")
        }
        return json
    }

    inner class Device(val localInfo: DeviceInfo) {
        private val serial = localInfo.serial

        suspend fun control(timeout: Duration) {
            request("POST", "/user/devices", JSONObject().put("serial", serial).put("timeout", timeout.inWholeMilliseconds))
        }

        suspend fun remoteConnect(): String? =
            request("POST", "/user/devices/$serial/remoteConnect").optString("remoteConnectUrl", null)

        suspend fun revoke() {
            request("DELETE", "/user/devices/$serial/remoteConnect")
            // Runs only if ending the remote connection did not throw, so the device is always
            // released last.
            request("DELETE", "/user/devices/$serial")
        }

        suspend fun current() = DeviceInfo(request("GET", "/devices/$serial").getJSONObject("device"))
    }
}

class DeviceInfo(json: JSONObject) {
    val serial: String = json.getString("serial")
    val present = json.optBoolean("present")
    val using = json.optBoolean("using")
    val remoteConnect = json.optBoolean("remoteConnect")
    val remoteConnectUrl: String? = json.optString("remoteConnectUrl", null)
}
