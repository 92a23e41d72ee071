/*
 * Tests update-feed signature checks, dotted version comparison and the Windows updater's download
 * flow. The verifier trusts a fresh Ed25519 public key. A feed is a JSON object holding the
 * manifest as a string plus a Base64 signature over that string's bytes. The updater tests run a
 * local server that serves the signed feed, gated by a latch and a published flag. The same server
 * sends a 300,000-byte installer in timed pieces. The installer callback only records the file it
 * is given.
 */
package app.dornetra.shared.update

import app.dornetra.desktop.updates.WindowsUpdater
import app.dornetra.until
import app.dornetra.ui.app.UpdateStatus
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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

    /**
     * The manifest is embedded as a JSON string, which keeps the exact signed text, and a null
     * signature leaves the key out entirely.
     */
    private fun feed(manifest: String, signature: String?) = buildJsonObject {
        put("manifest", JsonPrimitive(manifest))
        signature?.let { put("signature", JsonPrimitive(it)) }
    }.toString()

    @Test
    fun acceptsOnlyTheSignedManifest() {
        assertEquals(UpdateManifest("2.1.0", "Fixes", 42, "ab", "https://x/a.msi"), verifier.verify(feed(manifest, sign(manifest))))
        // The manifest is changed after signing, so the signature no longer matches.
        assertFailsWith<UpdateFeedException> { verifier.verify(feed(manifest.replace("42", "43"), sign(manifest))) }
        // A well-formed signature, but made by a different key pair.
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

    /**
     * Bytes cycle through 0..255 as the index wraps, giving known content whose hash is computed
     * once below.
     */
    private val msi = ByteArray(300_000) { it.toByte() }
    /**
     * Lower-case hex SHA-256, the form placed in the served manifest and compared with
     * WindowsUpdater.sha256.
     */
    private val msiHash = MessageDigest.getInstance("SHA-256").digest(msi).joinToString("") { "%02x".format(it) }
    private val msiRequests = AtomicInteger()
    /**
     * A count of 0 lets feed requests straight through; a test swaps in a count of 1 to hold feed
     * requests until countDown.
     */
    @Volatile private var feedOpen = CountDownLatch(0)
    @Volatile private var published = true
    private val started = mutableListOf<File>()

    /** Serves the signed feed (404 once unpublished) and the installer, slowly; [msiStatus] answers each installer request. */
    private fun updater(msiStatus: (Int) -> Int = { 200 }): WindowsUpdater {
        // A cached pool lets a held feed request and slow installer downloads be served at the
        // same time.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { executor = Executors.newCachedThreadPool() }
        val base = "http://127.0.0.1:${server.address.port}"
        val manifest = """{"version":"2.0.0","notes":"","size":${msi.size},"sha256":"$msiHash","url":"$base/a.msi"}"""
        server.createContext("/feed.json") { ex ->
            feedOpen.await()
            val body = feed(manifest, sign(manifest)).toByteArray()
            // -1 as the length tells the JDK server there is no response body.
            ex.sendResponseHeaders(if (published) 200 else 404, if (published) body.size.toLong() else -1)
            ex.responseBody.use { if (published) it.write(body) }
        }
        server.createContext("/a.msi") { ex ->
            val status = msiStatus(msiRequests.incrementAndGet())
            ex.sendResponseHeaders(status, if (status == 200) msi.size.toLong() else -1)
            ex.responseBody.use { out ->
                if (status == 200) for (at in msi.indices step 30_000) { out.write(msi, at, 30_000); out.flush(); Thread.sleep(100) }
            }
        }
        server.start()
        return WindowsUpdater("$base/feed.json", "1.0.0", CoroutineScope(SupervisorJob() + Dispatchers.Default),
            Files.createTempDirectory("updates").toFile(), verifier, installer = { file, _ -> started += file })
    }

    @Test
    fun withdrawnReleaseIsNotInstalledOnClose() {
        val updater = updater()
        updater.check(userAsked = true)
        // ready is expected to turn true once the background download has finished.
        until(10_000) { (updater.status as? UpdateStatus.Available)?.ready == true }
        // The feed now answers 404, and the next check must move the status to UpToDate, after
        // which installOnClose must decline.
        published = false
        updater.check(userAsked = true)
        until(10_000) { updater.status == UpdateStatus.UpToDate }
        assertFalse(updater.installOnClose())
        assertTrue(started.isEmpty())
    }

    @Test
    fun installDuringCheckDownloadsOnce() {
        // The background download fails, so install has no file and downloads it while a check runs.
        val updater = updater(msiStatus = { n -> if (n == 1) 500 else 200 })
        updater.check(userAsked = true)
        until(10_000) { updater.status is UpdateStatus.Available && msiRequests.get() == 1 }
        Thread.sleep(200)
        // From here, feed requests block until countDown, so the check below is still running when
        // install is called.
        feedOpen = CountDownLatch(1)
        updater.check(userAsked = false)
        updater.install()
        feedOpen.countDown()
        until(10_000) { updater.status is UpdateStatus.Installing || updater.status is UpdateStatus.Failed }
        assertEquals(UpdateStatus.Installing("2.0.0"), updater.status)
        // Two requests means the failed first one plus the single download made by install; a
        // second concurrent download would make it three.
        assertEquals(2, msiRequests.get())
        // The recorded file must hash to the served installer, so the download was complete and
        // not a partial one.
        assertEquals(msiHash, WindowsUpdater.sha256(started.single()))
    }
}
