/*
 * Creates and uses passkeys on Windows by turning WebAuthn JSON options into native structs and
 * calling webauthn.dll through JNA. Both create and get parse the JSON with WebAuthnJson, build
 * the structs, and call the DLL with a parent window handle. They pass the HRESULT through check,
 * copy the result bytes into Kotlin arrays and free the native result in a finally block. Every
 * DLL call is moved onto one COM apartment thread. Instances come only from createOrNull, and the
 * API version it reads picks which options struct revision is declared.
 */
package app.dornetra.desktop.passkeys

import app.dornetra.shared.auth.PasskeyCancelledException
import app.dornetra.shared.auth.PasskeyUnavailableException
import app.dornetra.shared.auth.Passkeys
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.awt.Window
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/** "Windows Hello" passkeys on Windows, through `webauthn.dll`. */
class WindowsPasskeys private constructor(
    private val dll: WebAuthnDll,
    private val apiVersion: Int,
    private val window: () -> Window?,
) : Passkeys {

    /**
     * Runs on comThread so the native call happens on the thread that joined the apartment. The
     * JSON built from the result is returned.
     */
    override suspend fun create(optionsJson: String): String = withContext(comThread) {
        val request = WebAuthnJson.creation(optionsJson)
        val clientDataJson = request.clientDataJson

        val rp = RpEntity().apply {
            pwszId = WString(request.rpId)
            pwszName = WString(request.rpName)
        }
        val user = UserEntity().apply {
            cbId = request.userId.size
            pbId = request.userId.toMemory()
            pwszName = WString(request.userName)
            pwszDisplayName = WString(request.userDisplayName)
        }
        // Supported algorithms go to the DLL as a pointer to the first of a run of structs plus a
        // count, so an empty algorithm list makes first() throw.
        val pubKey = CoseParams().also { params ->
            val elements = CoseParam().toArray(request.algorithms.size).map { it as CoseParam }
            request.algorithms.forEachIndexed { index, algorithm ->
                elements[index].pwszCredentialType = WString(PUBLIC_KEY)
                elements[index].lAlg = algorithm
                // write() copies the Kotlin field values into native memory, since the DLL sees
                // only the pointer.
                elements[index].write()
            }
            params.cCredentialParameters = elements.size
            params.pCredentialParameters = elements.first().pointer
            params.setKeep(elements)
        }
        val options = MakeOptions().apply {
            dwVersion = makeOptionsVersion(apiVersion)
            dwTimeoutMilliseconds = request.timeoutMs
            CredentialList = credentials(request.exclude)
            dwAuthenticatorAttachment = attachment(request.attachment)
            // "preferred" sets the prefer flag only when the declared revision is at least 4.
            // Otherwise the require flag is 0 only for "discouraged". For example, API 2 gives
            // revision 3, so "preferred" ends up as require = 1.
            if (request.residentKey == "preferred" && dwVersion >= 4) bPreferResidentKey = 1
            else bRequireResidentKey = if (request.residentKey == "discouraged") 0 else 1
            dwUserVerificationRequirement = verification(request.userVerification)
            // "direct" and "enterprise" share 3 and "indirect" is 2. Any other value, "none"
            // included, becomes 1.
            dwAttestationConveyancePreference = when (request.attestation) {
                "direct" -> 3
                "enterprise" -> 3
                "indirect" -> 2
                else -> 1
            }
        }

        val out = PointerByReference()
        check(dll.WebAuthNAuthenticatorMakeCredential(hwnd(), rp, user, pubKey, clientData(clientDataJson), options, out))
        // The result is read through a struct laid over the returned pointer. The finally block
        // frees it even when reading the fields throws.
        val attestation = Attestation(out.value)
        try {
            // Byte counts come from the matching cb fields. A null data pointer throws before
            // anything is built.
            val id = attestation.pbCredentialId!!.getByteArray(0, attestation.cbCredentialId)
            val blob = attestation.pbAttestationObject!!.getByteArray(0, attestation.cbAttestationObject)
            WebAuthnJson.registration(id, clientDataJson, blob, attestation.usedTransport())
        } finally {
            dll.WebAuthNFreeCredentialAttestation(out.value)
        }
    }

    /**
     * Mirrors create for sign-in, with only an RP id, client data and options.
     */
    override suspend fun get(optionsJson: String): String = withContext(comThread) {
        val request = WebAuthnJson.request(optionsJson)
        val clientDataJson = request.clientDataJson

        val options = GetOptions().apply {
            dwVersion = getOptionsVersion(apiVersion)
            dwTimeoutMilliseconds = request.timeoutMs
            // An empty allow list gives an empty Credentials struct rather than a zero-length
            // array.
            CredentialList = credentials(request.allow)
            dwUserVerificationRequirement = verification(request.userVerification)
        }

        val out = PointerByReference()
        check(dll.WebAuthNAuthenticatorGetAssertion(
            hwnd(), WString(request.rpId), clientData(clientDataJson), options, out,
        ))
        val assertion = Assertion(out.value)
        try {
            // The credential id is read through the nested Credential struct, so both it and its
            // data pointer must be non-null.
            val id = assertion.Credential!!.pbId!!.getByteArray(0, assertion.Credential!!.cbId)
            val data = assertion.pbAuthenticatorData!!.getByteArray(0, assertion.cbAuthenticatorData)
            val signature = assertion.pbSignature!!.getByteArray(0, assertion.cbSignature)
            // No user handle is reported when the authenticator returned an empty one.
            val userHandle = assertion.pbUserId?.takeIf { assertion.cbUserId > 0 }?.getByteArray(0, assertion.cbUserId)
            WebAuthnJson.assertion(id, clientDataJson, data, signature, userHandle, assertion.usedTransport())
        } finally {
            dll.WebAuthNFreeAssertion(out.value)
        }
    }

    /**
     * The window the system dialog is anchored to: the app's own window if it has a native
     * handle, otherwise the foreground window, in either case resolved to its root ancestor.
     */
    private fun hwnd(): Pointer? {
        // Any failure getting the AWT window's native handle yields null, which falls through to
        // the foreground window.
        val own = window()?.let { runCatching { Native.getComponentPointer(it) }.getOrNull() }
        // If user32 is missing or GetAncestor fails or returns null, the unresolved handle is
        // kept.
        return (own ?: runCatching { user32?.GetForegroundWindow() }.getOrNull())
            ?.let { runCatching { user32?.GetAncestor(it, GA_ROOT) }.getOrNull() ?: it }
    }

    /**
     * Turns an HRESULT into success, a cancellation or an unavailable passkey; unknown codes are
     * named, logged and reported with the API version.
     */
    private fun check(hr: Int) {
        // Known failure codes throw before the S_OK case returns. Any other code falls through to
        // the generic error below.
        when (hr) {
            HRESULT_ERROR_CANCELLED, NTE_USER_CANCELLED -> throw PasskeyCancelledException()
            NTE_EXISTS -> throw PasskeyUnavailableException("This PC already has a passkey for your account.")
            NTE_NOT_FOUND ->
                throw PasskeyUnavailableException("There's no Dornetra passkey on this PC. Sign in with an email code, then save one.")
            S_OK -> return
        }
        // The DLL's name for the code is used if it has one, otherwise "Error".
        val name = runCatching { dll.WebAuthNGetErrorName(hr)?.toString() }.getOrNull() ?: "Error"
        val detail = "$name, code ${hresult(hr)}, API $apiVersion"
        // Unknown codes are logged to stderr as well as thrown, so the detail survives even if the
        // message isn't shown.
        System.err.println("Dornetra passkeys: Windows WebAuthn call failed ($detail)")
        throw PasskeyUnavailableException("Windows couldn't do that ($detail). Use an email code instead.")
    }

    companion object {
        private const val COINIT_APARTMENTTHREADED = 2
        private const val GA_ROOT = 2
        private const val PUBLIC_KEY = "public-key"
        private const val S_OK = 0
        /**
         * HRESULTs are negative as Kotlin Ints, so each constant is the signed form of the hex in
         * its comment.
         */
        private const val NTE_USER_CANCELLED = -2146893770 // 0x80090036
        private const val HRESULT_ERROR_CANCELLED = -2147023673 // 0x800704C7
        private const val NTE_NOT_FOUND = -2146893807 // 0x80090011
        private const val NTE_EXISTS = -2146893809 // 0x8009000F

        /** Bound on first use; `null` where `user32` can't be loaded. */
        private val user32: User32? by lazy { runCatching { Native.load("user32", User32::class.java) }.getOrNull() }

        /**
         * All WebAuthn calls run on this one daemon thread, which joins a COM single-threaded
         * apartment before running anything.
         */
        private val comThread: ExecutorCoroutineDispatcher by lazy {
            // The factory wraps the executor's worker runnable. CoInitializeEx therefore runs
            // once, before the worker takes any task, and its failure is ignored. As a daemon
            // thread it doesn't keep the JVM alive.
            Executors.newSingleThreadExecutor { task ->
                Thread({
                    runCatching { Native.load("ole32", Ole32::class.java).CoInitializeEx(null, COINIT_APARTMENTTHREADED) }
                    task.run()
                }, "dornetra-webauthn").apply { isDaemon = true }
            }.asCoroutineDispatcher()
        }

        /**
         * Passkeys through `webauthn.dll`, or `null` when not on Windows, when the DLL can't be
         * loaded or when it reports an API version below 1.
         */
        fun createOrNull(window: () -> Window?): WindowsPasskeys? {
            // Only Windows has webauthn.dll.
            if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return null
            // A load failure or any exception while reading the version gives null instead of
            // throwing.
            return runCatching {
                val dll = Native.load("webauthn", WebAuthnDll::class.java)
                val version = dll.WebAuthNGetApiVersionNumber()
                if (version < 1) null else WindowsPasskeys(dll, version, window)
            }.getOrNull()
        }

        /** An HRESULT as eight hex digits, e.g. `0x80090036`. */
        internal fun hresult(hr: Int): String = "0x%08X".format(hr)

        /** The make-credential options struct revision to use for the given API version. */
        internal fun makeOptionsVersion(api: Int) = when {
            // Versions 9 and up are capped at 9, and 6 to 8 pass through. 4 and 5 map to 5, 3 maps
            // to 4, and anything lower to 3. For example, API 7 gives 7 and API 12 gives 9.
            api >= 9 -> 9
            api >= 6 -> api
            api >= 4 -> 5
            api == 3 -> 4
            else -> 3
        }

        /** The get-assertion options struct revision to use for the given API version. */
        internal fun getOptionsVersion(api: Int) = when {
            // Versions are capped at 9, and 7 and 8 pass through. 4 to 6 map to 6, 3 maps to 5,
            // and lower to 4. For example, API 5 gives 6.
            api >= 9 -> 9
            api >= 7 -> api
            api >= 4 -> 6
            api == 3 -> 5
            else -> 4
        }

        /**
         * Unknown, empty or missing attachment strings become 0, meaning no attachment preference is sent.
         */
        private fun attachment(value: String?) = when (value) {
            "platform" -> 1
            "cross-platform" -> 2
            else -> 0
        }

        /**
         * "required" is 1, "discouraged" is 3, and everything else is 2.
         */
        private fun verification(value: String) = when (value) {
            "required" -> 1
            "discouraged" -> 3
            else -> 2 // "preferred" is the default for both options objects.
        }

        /**
         * At least one byte is allocated because JNA's Memory rejects a zero size. An empty array
         * then gives a one-byte block with nothing written.
         */
        private fun ByteArray.toMemory() = Memory(size.coerceAtLeast(1).toLong()).also { it.write(0, this, 0, size) }

        /**
         * The client data JSON bytes are passed as they are, together with the name of the hash
         * algorithm.
         */
        private fun clientData(bytes: ByteArray) = ClientData().apply {
            cbClientDataJSON = bytes.size
            pbClientDataJSON = bytes.toMemory()
            pwszHashAlgId = WString("SHA-256")
        }

        private fun credentials(ids: List<ByteArray>): Credentials {
            val credentials = Credentials()
            // Returning early leaves the count at zero and avoids calling first() on an empty
            // list.
            if (ids.isEmpty()) return credentials
            val elements = Credential().toArray(ids.size).map { it as Credential }
            ids.forEachIndexed { index, id ->
                elements[index].cbId = id.size
                elements[index].pbId = id.toMemory()
                elements[index].pwszCredentialType = WString(PUBLIC_KEY)
                elements[index].write()
            }
            credentials.cCredentials = ids.size
            // The count and the pointer to the first contiguous element describe the whole array
            // to the DLL.
            credentials.pCredentials = elements.first().pointer
            credentials.setKeep(elements)
            return credentials
        }
    }
}
