/*
 * The Dornetra API as the app calls it: sign-in by email code or passkey, the account's plan, and
 * crash reports. HttpDornetraApi talks to the server; FakeDornetraApi answers in process when no
 * server is set.
 */
package app.dornetra.shared.api

import app.dornetra.shared.entitlement.Claims
import kotlinx.serialization.Serializable

enum class ClientPlatform { MacOS, Windows }

/** Who is calling: sent with every request. */
data class ClientIdentity(
    val platform: ClientPlatform,
    val version: String,
    val deviceId: String,
    val deviceName: String,
)

@Serializable
enum class Plan { Free, Pro }

/** A refused call; [status] is the HTTP status, 0 when the server could not be reached. */
class ApiException(val status: Int, message: String) : Exception(message)

interface DornetraApi {
    /** Asks for a sign-in code to be sent to [email]. */
    suspend fun requestCode(email: String)

    /** Exchanges the code for a session: (token, account). */
    suspend fun signIn(email: String, code: String): Pair<String, String>

    /** WebAuthn request options for a passkey sign-in. */
    suspend fun passkeyOptions(): String

    /** Exchanges a passkey assertion for a session: (token, account). */
    suspend fun passkeySignIn(assertionJson: String): Pair<String, String>

    /** The signed-in account's plan. */
    suspend fun entitlement(): Claims

    suspend fun reportCrash(report: String)
}
