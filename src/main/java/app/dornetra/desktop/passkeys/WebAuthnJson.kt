/*
 * Converts the server's WebAuthn option JSON into Creation and Request values, and turns
 * authenticator output back into the JSON the server verifies. creation or request parses the
 * options and fills defaults for absent fields. The caller takes the challenge, rpId, credential
 * lists and clientDataJson from the result and passes the authenticator's output to registration
 * or assertion. Both builders encode every binary field as unpadded base64url and use transports
 * to derive the transport hints and attachment from a CTAP bitmask. The object holds no mutable
 * state.
 */
package app.dornetra.desktop.passkeys

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Translator between the server's plain JSON challenges and the WebAuthn JSON
 * envelopes. Pure JSON↔JSON, so it is fully unit-testable.
 */
object WebAuthnJson {
    /** The origin reported in clientDataJSON. */
    const val ORIGIN = "https://brightfield.example"

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Output carries no '=' padding, so a single byte encodes to two characters instead of four.
     */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    // CTAP transport bitmask values.
    private const val USB = 1
    private const val NFC = 2
    private const val BLE = 4
    private const val HYBRID = 32
    private const val SMART_CARD = 64

    fun encode(bytes: ByteArray): String = b64.encodeToString(bytes)

    /**
     * Trailing '=' is stripped first, so padded and unpadded base64url decode alike; '+' or '/'
     * characters make the URL decoder throw IllegalArgumentException.
     */
    fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trimEnd('='))

    class Creation(
        val challenge: String,
        val rpId: String,
        val rpName: String,
        val userId: ByteArray,
        val userName: String,
        val userDisplayName: String,
        /** COSE algorithm ids in requested preference order, e.g. -7 (ES256). */
        val algorithms: List<Int>,
        /** credentialIds already bound to this user (excludeCredentials). */
        val exclude: List<ByteArray>,
        val timeoutMs: Int,
        /** "platform" (this device only) / "cross-platform" (hardware key) / null any. */
        val attachment: String?,
        val userVerification: String,
        val residentKey: String,
        val attestation: String,
    ) {
        // Rebuilt on every read. The bytes given to the authenticator should be the same ones
        // later passed to registration, because the authenticator's output is bound to a hash of
        // them.
        val clientDataJson: ByteArray
            get() = clientData(type = "webauthn.create", challenge = challenge)
    }

    class Request(
        val challenge: String,
        val rpId: String,
        val allow: List<ByteArray>,
        val timeoutMs: Int,
        val userVerification: String,
    ) {
        val clientDataJson: ByteArray
            get() = clientData(type = "webauthn.get", challenge = challenge)
    }

    /**
     * Parses the server's raw PublicKeyCredentialCreationOptionsJSON. Binary
     * fields arrive as base64url strings and are decoded to byte arrays.
     */
    fun creation(optionsJson: String): Creation {
        val o = json.parseToJsonElement(optionsJson).jsonObject
        val rp = obj(o, "rp")
        // The user object and the challenge are required: if either is missing or has the wrong
        // shape, the !! here or below throws. The other fields fall back to defaults.
        val user = obj(o, "user")!!
        val sel = obj(o, "authenticatorSelection")
        // Each pubKeyCredParams entry must be an object. Entries whose alg is missing or not an
        // integer are dropped, and an empty list later falls back to -7 then -257.
        val algs = (o["pubKeyCredParams"] as? JsonArray)?.mapNotNull { it.jsonObject["alg"]?.jsonPrimitive?.intOrNull } ?: emptyList()
        // displayName falls back to name and then to an empty string. The timeout defaults to
        // 60000 ms, userVerification and residentKey to preferred, and attestation to none.
        // attachment stays null when it is not given.
        return Creation(
            challenge = str(o, "challenge")!!,
            rpId = rp?.let { str(it, "id") } ?: "brightfield.example",
            rpName = rp?.let { str(it, "name") } ?: "Brightfield",
            userId = decode(str(user, "id")!!),
            userName = str(user, "name") ?: "",
            userDisplayName = str(user, "displayName") ?: str(user, "name") ?: "",
            algorithms = algs.ifEmpty { listOf(-7, -257) },
            exclude = ids(o, "excludeCredentials"),
            timeoutMs = o["timeout"]?.jsonPrimitive?.intOrNull ?: 60_000,
            attachment = sel?.let { str(it, "authenticatorAttachment") },
            userVerification = sel?.let { str(it, "userVerification") } ?: "preferred",
            residentKey = sel?.let { str(it, "residentKey") } ?: "preferred",
            attestation = str(o, "attestation") ?: "none",
        )
    }

    /** Parses PublicKeyCredentialRequestOptionsJSON for a sign-in (assertion). */
    fun request(optionsJson: String): Request {
        // As in creation, a missing challenge throws; the rpId, timeout and userVerification
        // defaults match creation's.
        val o = json.parseToJsonElement(optionsJson).jsonObject
        return Request(
            challenge = str(o, "challenge")!!,
            rpId = str(o, "rpId") ?: "brightfield.example",
            allow = ids(o, "allowCredentials"),
            timeoutMs = o["timeout"]?.jsonPrimitive?.intOrNull ?: 60_000,
            userVerification = str(o, "userVerification") ?: "preferred",
        )
    }

    /** Builds the JSON the server's verifier expects for a registration / assertion. */
    fun registration(
        credentialId: ByteArray,
        clientDataJson: ByteArray,
        attestationObject: ByteArray,
        transport: Int = 0,
    ): String {
        // A transport of 0 yields the hints [internal] and the attachment platform.
        val (transports, attachment) = transports(transport)
        return buildJsonObject {
            put("id", encode(credentialId))
            put("rawId", encode(credentialId))
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", encode(clientDataJson))
                put("attestationObject", encode(attestationObject))
                putJsonArray("transports") { transports.forEach { add(JsonPrimitive(it)) } }
            }
            // Always an empty object; no extension results are filled in.
            putJsonObject("clientExtensionResults") {}
            put("authenticatorAttachment", attachment)
        }.toString()
    }

    fun assertion(
        credentialId: ByteArray,
        clientDataJson: ByteArray,
        authenticatorData: ByteArray,
        signature: ByteArray,
        userHandle: ByteArray?,
        transport: Int = 0,
    ): String = buildJsonObject {
        put("id", encode(credentialId))
        put("rawId", encode(credentialId))
        put("type", "public-key")
        putJsonObject("response") {
            put("clientDataJSON", encode(clientDataJson))
            put("authenticatorData", encode(authenticatorData))
            put("signature", encode(signature))
            // The key is left out entirely when the handle is null or zero-length, so no empty
            // string is sent.
            if (userHandle != null && userHandle.isNotEmpty()) put("userHandle", encode(userHandle))
        }
        putJsonObject("clientExtensionResults") {}
        // Only the attachment is used here; assertions carry no transports array.
        put("authenticatorAttachment", transports(transport).second)
    }.toString()

    /**
     * Maps the CTAP transport bitmask to the "transports" hints and the
     * authenticator attachment. Hybrid takes precedence over the other bits;
     * with no known bit set the authenticator is treated as a local platform one.
     */
    internal fun transports(transport: Int): Pair<List<String>, String> = when {
        // Bits are tested in this order and only the first match counts. Transport 33 (hybrid plus
        // USB) gives [hybrid, internal]; 5 (USB plus BLE) gives only [usb]; 0, or a bit with no
        // constant such as 8, gives [internal] with platform.
        transport and HYBRID != 0 ->
            listOf("hybrid", "internal") to "cross-platform"
        transport and USB != 0 -> listOf("usb") to "cross-platform"
        transport and NFC != 0 -> listOf("nfc") to "cross-platform"
        transport and BLE != 0 -> listOf("ble") to "cross-platform"
        transport and SMART_CARD != 0 -> listOf("smart-card") to "cross-platform"
        else -> listOf("internal") to "platform"
    }

    /**
     * Keys are emitted in the order type, challenge, origin, crossOrigin. The challenge string is
     * copied exactly as received, not decoded and re-encoded, so it matches the server's value.
     */
    private fun clientData(type: String, challenge: String): ByteArray =
        buildJsonObject {
            put("type", type)
            put("challenge", challenge)
            put("origin", ORIGIN)
            put("crossOrigin", false)
        }.toString().encodeToByteArray()

    /**
     * Returns null for a missing key, an object, an array or JSON null; numbers and booleans come
     * back as their text.
     */
    private fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.contentOrNull

    private fun obj(o: JsonObject, key: String): JsonObject? = o[key] as? JsonObject

    /**
     * Each entry must be a JSON object. Entries without a string id are skipped, and a missing or
     * non-array key yields an empty list.
     */
    private fun ids(o: JsonObject, key: String): List<ByteArray> =
        (o[key] as? JsonArray)?.mapNotNull { str(it.jsonObject, "id")?.let(::decode) } ?: emptyList()
}
