package app.dornetra.shared.update

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertAll

class UpdateFeedVerifierTest {
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val signer = keys()
    private val verifier = UpdateFeedVerifier(signer.public)
    private val manifest = """{"version":"2.1.0","notes":"Fixes","size":42,"sha256":"ab","url":"https://x/a.msi"}"""

    private fun sign(text: String, by: KeyPair = signer): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519").run { initSign(by.private); update(text.toByteArray()); sign() },
    )

    private fun feed(manifest: String, signature: String?) = buildJsonObject {
        put("manifest", JsonPrimitive(manifest))
        signature?.let { put("signature", JsonPrimitive(it)) }
    }.toString()

    @Test
    fun acceptsOnlyTheSignedManifest() {
        assertEquals(UpdateManifest("2.1.0", "Fixes", 42, "ab", "https://x/a.msi"), verifier.verify(feed(manifest, sign(manifest))))
        assertFailsWith<UpdateFeedException> { verifier.verify(feed(manifest.replace("42", "43"), sign(manifest))) }
        assertFailsWith<UpdateFeedException> { verifier.verify(feed(manifest, sign(manifest, keys()))) }
        assertFailsWith<UpdateFeedException> { verifier.verify(feed(manifest, null)) }
        assertFailsWith<UpdateFeedException> { verifier.verify(feed(manifest, "not base64!")) }
        assertFailsWith<UpdateFeedException> { verifier.verify("<html>") }
    }

    @Test
    fun comparesDottedVersions() = assertAll(
        { assertEquals(true, isNewer("2.10", "2.9")) },
        { assertEquals(true, isNewer("2.1.1", "2.1")) },
        { assertEquals(false, isNewer("2.1", "2.1.0")) },
        { assertEquals(false, isNewer("1.9.9", "2.0")) },
        { assertEquals(true, isNewer("2.1", "2.1-beta")) },
        { assertEquals(false, isNewer("2.1-beta", "2.1")) },
        { assertEquals(true, isNewer("v3", "2.99")) },
    )
}
