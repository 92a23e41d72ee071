/*
 * Checks how the app picks its API client and how that client talks to a server. With no
 * dornetra.apiUrl system property, api returns the fake. With the property set, it returns the
 * HTTP client aimed at a local JDK HttpServer. That server records the Authorization, version and
 * device headers of each entitlement call, answers the first call with a Free plan and every later
 * call with 401, and refuses every sign-in with 401. A second test answers every path with 426 and
 * checks that the minimum version in the body reaches the client's callback.
 */
package app.dornetra.desktop

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.api.HttpDornetraApi
import app.dornetra.shared.api.Plan
import app.dornetra.shared.net.createHttpClient
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.SessionStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ApiTest {
    private val session = SessionStore(AtomicFileBlobStore(Files.createTempFile("session", ".json").toFile()))

    @Test
    fun `without an API URL the fake answers, with one the server gets the identity and token, and only a non-sign-in 401 signs out`() = runBlocking {
        // Cleared first so that a value left over from elsewhere in the JVM cannot select the HTTP
        // client.
        System.clearProperty("dornetra.apiUrl")
        assertIs<FakeDornetraApi>(api(createHttpClient(), session))

        val seen = mutableListOf<String>()
        // Port 0 lets the OS pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/entitlement") { ex ->
                seen += "${ex.requestHeaders.getFirst("Authorization")} ${ex.requestHeaders.getFirst("X-Dornetra-Version")} ${ex.requestHeaders.getFirst("X-Dornetra-Device")}"
                // The header line is added before this check, so seen.size is 1 only on the first
                // entitlement call. Sign-in goes to its own context and does not count.
                val (status, body) = if (seen.size == 1) 200 to """{"account":"a@b.c","plan":"Free"}""" else 401 to "{}"
                // The length comes from the String, which equals the byte count here because these
                // bodies are ASCII.
                ex.sendResponseHeaders(status, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            createContext("/v1/auth/signin") { ex ->
                val body = """{"error":"wrong or expired code"}"""
                ex.sendResponseHeaders(401, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            System.setProperty("dornetra.apiUrl", "http://127.0.0.1:${server.address.port}")
            // Saved before any call, so the first entitlement request should carry Bearer t1.
            session.save("t1", "a@b.c")
            val api = api(createHttpClient(), session)
            assertIs<HttpDornetraApi>(api)
            assertEquals(Plan.Free, api.entitlement().plan)
            // Each recorded line is token, version and device joined by spaces, so dropping the
            // last word leaves "Bearer t1 <version>".
            assertEquals("Bearer t1 $APP_VERSION", seen[0].substringBeforeLast(' '))
            // The device id is made once and sent with every call.
            assertEquals(36, seen[0].substringAfterLast(' ').length)
            // A refused sign-in says why and keeps the session; any other 401 signs out.
            assertEquals("wrong or expired code", assertFailsWith<ApiException> { api.signIn("a@b.c", "0") }.message)
            assertEquals("t1", session.token())
            // This second entitlement request hits the 401 branch, and the client is expected to
            // surface it as status 401 and clear the stored token.
            assertEquals(401, assertFailsWith<ApiException> { api.entitlement() }.status)
            assertNull(session.token())
        } finally {
            // stop(0) shuts the server without a grace period, and the property is cleared so
            // later tests get the fake again.
            server.stop(0)
            System.clearProperty("dornetra.apiUrl")
        }
    }

    @Test
    fun `a too old version hands the minimum version on`() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"minVersion":"2.0.0"}"""
                ex.sendResponseHeaders(426, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            var required: String? = null
            // The last lambda captures whatever minimum version the client passes on after the
            // 426.
            val api = HttpDornetraApi("http://127.0.0.1:${server.address.port}", createHttpClient(), identity(), { null }, {}, { required = it })
            assertFailsWith<ApiException> { api.requestCode("a@b.c") }
            assertEquals("2.0.0", required)
        } finally {
            server.stop(0)
        }
    }

    /**
     * A fixed identity for building the HTTP client directly; the 426 server above answers the
     * same whatever headers arrive.
     */
    private fun identity() = app.dornetra.shared.api.ClientIdentity(app.dornetra.shared.api.ClientPlatform.Windows, "1.0.0", "d", "PC")
}
