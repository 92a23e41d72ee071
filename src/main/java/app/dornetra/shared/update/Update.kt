/*
 * The signed update feed: the release manifest it carries, the Ed25519 check that the manifest
 * was signed with this project's key, and the dotted version comparison that decides whether a
 * release is newer. Feed format: {"manifest": "<manifest JSON as a string>", "signature":
 * "<base64 Ed25519 signature over the UTF-8 bytes of that string>"}.
 */
package app.dornetra.shared.update

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One release: its [version], release [notes], and the installer's [size] in bytes, lowercase hex [sha256] and [url]. */
@Serializable
data class UpdateManifest(val version: String, val notes: String, val size: Long, val sha256: String, val url: String)

/** Thrown when a feed is malformed, unsigned or not signed with the expected key. */
class UpdateFeedException(message: String, cause: Throwable? = null) : SecurityException(message, cause)

/** Accepts only feeds whose manifest carries a valid Ed25519 signature by [publicKey]. */
class UpdateFeedVerifier(private val publicKey: PublicKey) {

    /** [publicKeyBase64] is an X.509 (SubjectPublicKeyInfo) Ed25519 key in base64. */
    constructor(publicKeyBase64: String) : this(
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))),
    )

    /** Returns the manifest of a feed [body] once its signature checks out; throws [UpdateFeedException] otherwise. */
    fun verify(body: String): UpdateManifest {
        val feed = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (e: SerializationException) {
            throw UpdateFeedException("Update feed is not JSON", e)
        } ?: throw UpdateFeedException("Update feed is not a JSON object")
        val manifest = feed.string("manifest") ?: throw UpdateFeedException("Update feed has no manifest")
        val encoded = feed.string("signature")?.takeIf { it.isNotBlank() }
            ?: throw UpdateFeedException("Update feed has no signature")
        val signature = try {
            Base64.getDecoder().decode(encoded.trim())
        } catch (e: IllegalArgumentException) {
            throw UpdateFeedException("Update feed signature is not base64", e)
        }
        // An Ed25519 signature is always 64 bytes; anything else is malformed, not merely wrong.
        if (signature.size != 64) throw UpdateFeedException("Update feed signature is malformed")
        val valid = try {
            Signature.getInstance("Ed25519").run {
                initVerify(publicKey)
                update(manifest.toByteArray(Charsets.UTF_8))
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            throw UpdateFeedException("Update feed signature is malformed", e)
        }
        if (!valid) throw UpdateFeedException("Update feed signature does not match the update key")
        // Only signed bytes are parsed from here on.
        return try {
            json.decodeFromString(UpdateManifest.serializer(), manifest)
        } catch (e: SerializationException) {
            throw UpdateFeedException("Signed update manifest is malformed", e)
        } catch (e: IllegalArgumentException) {
            throw UpdateFeedException("Signed update manifest is malformed", e)
        }
    }

    private fun JsonObject.string(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** This project's update key (X.509, base64); its private half signs the published feed. */
        private const val PRODUCTION_KEY = "MCowBQYDK2VwAyEAdxkrbXnFAR21uL6EziFbVfooMKdcPeCsdu3mMg693Og="

        /** The verifier for the published feed. */
        val production: UpdateFeedVerifier by lazy { UpdateFeedVerifier(PRODUCTION_KEY) }
    }
}

/**
 * True when version [a] is newer than [b]. Dotted numbers compare part by part, missing parts count
 * as 0 ("2.1" equals "2.1.0") and a leading "v" is ignored. Anything after the numbers ("-beta",
 * "rc1") marks a pre-release: with equal numbers, "2.1" is newer than "2.1-beta" but not the other
 * way round, and two pre-releases compare by their suffix text.
 */
fun isNewer(a: String, b: String): Boolean {
    val (na, sa) = splitVersion(a)
    val (nb, sb) = splitVersion(b)
    for (i in 0 until maxOf(na.size, nb.size)) {
        val x = na.getOrElse(i) { 0L }
        val y = nb.getOrElse(i) { 0L }
        if (x != y) return x > y
    }
    return when {
        sa.isEmpty() -> sb.isNotEmpty()
        sb.isEmpty() -> false
        else -> sa > sb
    }
}

/** "v2.10.1-beta+7" gives ([2, 10, 1], "beta"); build metadata after "+" is ignored. */
private fun splitVersion(v: String): Pair<List<Long>, String> {
    val s = v.trim().removePrefix("v").removePrefix("V").substringBefore('+')
    val core = s.takeWhile { it.isDigit() || it == '.' }
    val numbers = core.split('.').map { it.toLongOrNull() ?: 0L }
    return numbers to s.drop(core.length).trimStart('-', '.', '_')
}
