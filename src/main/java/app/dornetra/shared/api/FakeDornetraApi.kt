/*
 * The Dornetra API answered in process, used when no API URL is set so the app works with no
 * server. The sign-in code is written to the log in place of an email; every account is on the
 * Free plan, and passkeys are not known here.
 */
package app.dornetra.shared.api

import app.dornetra.shared.diagnostics.Diagnostics
import app.dornetra.shared.entitlement.Claims
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class FakeDornetraApi : DornetraApi {
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, String>()
    private var account: String? = null

    override suspend fun requestCode(email: String) {
        val code = (random.nextInt(900_000) + 100_000).toString()
        synchronized(codes) { codes[email] = code }
        Diagnostics.log("api", "sign-in code for $email: $code")
    }

    override suspend fun signIn(email: String, code: String): Pair<String, String> {
        if (synchronized(codes) { codes[email] != code || codes.remove(email) == null }) {
            throw ApiException(401, "That code isn't right.")
        }
        account = email
        return UUID.randomUUID().toString() to email
    }

    override suspend fun passkeyOptions(): String {
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        return """{"challenge":"$challenge","rpId":"dornetra.app","timeout":60000,"userVerification":"preferred"}"""
    }

    override suspend fun passkeySignIn(assertionJson: String): Pair<String, String> =
        throw ApiException(401, "Unknown passkey.")

    override suspend fun entitlement(): Claims =
        Claims(account ?: throw ApiException(401, "Not signed in."), Plan.Free)

    override suspend fun reportCrash(report: String) = Diagnostics.log("api", "crash report kept locally: ${report.lineSequence().first()}")
}
