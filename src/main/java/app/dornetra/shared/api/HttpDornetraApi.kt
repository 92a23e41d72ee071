/*
 * The Dornetra API over HTTP. Every request carries the client's identity and, when signed in, the
 * session's bearer token; a 401 outside sign-in clears the session, and a 426 hands the server's
 * minimum version to onUpdateRequired.
 */
package app.dornetra.shared.api

import app.dornetra.shared.entitlement.Claims
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The session is reached only through the token and clear callbacks: token is read again for each
 * request, and clear runs on a 401 outside sign-in.
 */
class HttpDornetraApi(
    baseUrl: String,
    private val http: HttpClient,
    private val identity: ClientIdentity,
    private val token: () -> String?,
    private val clear: () -> Unit,
    private val onUpdateRequired: (String) -> Unit,
) : DornetraApi {
    private val base = baseUrl.trimEnd('/')
    /**
     * Extra fields in server answers, such as in the entitlement JSON, are skipped and do not fail
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun requestCode(email: String) {
        call(HttpMethod.Post, "/v1/auth/code", buildJsonObject { put("email", email) }.toString())
    }

    /**
     * Passing signingIn means a wrong code's 401 keeps the session and shows the server's own
     * error text.
     */
    override suspend fun signIn(email: String, code: String): Pair<String, String> =
        session(call(HttpMethod.Post, "/v1/auth/signin", buildJsonObject { put("email", email); put("code", code) }.toString(), signingIn = true))

    override suspend fun passkeyOptions(): String = call(HttpMethod.Get, "/v1/auth/passkey/options")

    override suspend fun passkeySignIn(assertionJson: String): Pair<String, String> =
        session(call(HttpMethod.Post, "/v1/auth/passkey", assertionJson, signingIn = true))

    override suspend fun entitlement(): Claims = json.decodeFromString(Claims.serializer(), call(HttpMethod.Get, "/v1/entitlement"))

    override suspend fun reportCrash(report: String) {
        call(HttpMethod.Post, "/v1/crashes", buildJsonObject { put("report", report) }.toString())
    }

    /**
     * A body without a "token" or "account" field throws NoSuchElementException from getValue, not
     * ApiException.
     */
    private fun session(body: String): Pair<String, String> {
        val o = json.parseToJsonElement(body).jsonObject
        return o.getValue("token").jsonPrimitive.content to o.getValue("account").jsonPrimitive.content
    }

    private fun HttpRequestBuilder.identify() {
        header("X-Dornetra-Platform", identity.platform.name)
        header("X-Dornetra-Version", identity.version)
        header("X-Dornetra-Device", identity.deviceId)
        header("X-Dornetra-Device-Name", identity.deviceName)
        // The Authorization header is left off when no token is held, as before the first sign-in.
        token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** Sends one request and returns its body; any status but 2xx throws [ApiException]. A sign-in's 401 says why it was refused. */
    private suspend fun call(method: HttpMethod, path: String, body: String? = null, signingIn: Boolean = false): String {
        // Any exception thrown while sending, such as a client timeout, becomes status 0.
        val response = try {
            http.request("$base$path") {
                this.method = method
                identify()
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
        } catch (e: Exception) {
            throw ApiException(0, "Dornetra couldn't be reached (${e.message}).")
        }
        // The body is read before the status is checked, so error answers can supply the message.
        val text = response.bodyAsText()
        when (val status = response.status.value) {
            in 200..299 -> return text
            // The session is cleared before the exception is thrown, so callers see it signed out.
            401 if !signingIn -> clear().also { throw ApiException(status, "You've been signed out. Sign in again.") }
            426 -> {
                // A body that is not JSON or has no minVersion gives null, so onUpdateRequired is
                // not called and the message says "a newer one".
                val min = runCatching { json.parseToJsonElement(text).jsonObject.getValue("minVersion").jsonPrimitive.content }.getOrNull()
                min?.let(onUpdateRequired)
                // Every other status takes the body's "error" field as its message, or else falls
                // back to text such as "Dornetra answered 503.".
                throw ApiException(status, "This version of Dornetra is too old; ${min ?: "a newer one"} is needed.")
            }
            else -> throw ApiException(status, runCatching { json.parseToJsonElement(text).jsonObject.getValue("error").jsonPrimitive.content }.getOrNull() ?: "Dornetra answered $status.")
        }
    }
}
