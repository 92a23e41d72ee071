/*
 * The account's entitlement claims as the API last reported them, kept in entitlement.json so the
 * plan is known offline. Only the API's answer is ever saved here.
 */
package app.dornetra.shared.entitlement

import app.dornetra.shared.api.Plan
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.load
import app.dornetra.shared.storage.save
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/** What the API says [account] has: [plan] until [until] (epoch ms), or for good when null. */
@Serializable
data class Claims(val account: String, val plan: Plan, val until: Long? = null) {
    /** The plan [who] has at [now]: Free for another account or after the claim ends. */
    fun planFor(who: String, now: Instant): Plan =
        if (who == account && (until == null || now.toEpochMilliseconds() < until)) plan else Plan.Free
}

class EntitlementStore(private val store: AtomicFileBlobStore) {
    private var claims: Claims? = store.load(Claims.serializer().nullable, null)

    fun claims(): Claims? = claims

    fun save(claims: Claims?) {
        this.claims = claims
        store.save(Claims.serializer().nullable, claims)
    }
}
