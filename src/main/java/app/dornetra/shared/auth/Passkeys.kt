/*
 * Passkeys as the platform offers them, and the sign-in that goes through the API with an email
 * code or a passkey, then keeps the session and the account's entitlement.
 */
package app.dornetra.shared.auth

import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.storage.SessionStore

/** A platform authenticator: WebAuthn options JSON in, the credential's JSON out. */
interface Passkeys {
    suspend fun create(optionsJson: String): String

    suspend fun get(optionsJson: String): String
}

/** The user dismissed the system's passkey prompt. */
class PasskeyCancelledException : Exception("Passkey sign-in was cancelled.")

/** No passkey could be used; the message says why. */
class PasskeyUnavailableException(message: String) : Exception(message)

/** Signs in through [api] and keeps the result in [session] and [entitlement]. */
class SignIn(
    private val api: DornetraApi,
    private val session: SessionStore,
    private val entitlement: EntitlementStore,
    private val passkeys: Passkeys?,
) {
    suspend fun requestCode(email: String) = api.requestCode(email)

    suspend fun withCode(email: String, code: String) = signedIn(api.signIn(email, code))

    suspend fun withPasskey() {
        val keys = passkeys ?: throw PasskeyUnavailableException("Passkeys aren't available on this computer.")
        signedIn(api.passkeySignIn(keys.get(api.passkeyOptions())))
    }

    /** Reads the account's plan again; a 401 on the way has already cleared the session. */
    suspend fun refresh() {
        if (session.token() == null) return entitlement.save(null)
        entitlement.save(api.entitlement())
    }

    fun signOut() {
        session.clear()
        entitlement.save(null)
    }

    private suspend fun signedIn(token: Pair<String, String>) {
        session.save(token.first, token.second)
        refresh()
    }
}
