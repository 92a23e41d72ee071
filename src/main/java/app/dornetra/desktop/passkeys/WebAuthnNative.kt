/*
 * JNA bindings for WindowsPasskeys: the webauthn.dll, user32 and ole32 calls it makes and the
 * webauthn.h structs they take and return. Field order follows webauthn.h. Input structs carry
 * every field up to the newest revision the options may declare; result structs stop at the last
 * field that is read, and fields a later revision added are read only when dwVersion has them.
 */
package app.dornetra.desktop.passkeys

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/** The `webauthn.dll` entry points, all WINAPI (stdcall). HRESULTs come back as Int. */
internal interface WebAuthnDll : StdCallLibrary {
    fun WebAuthNGetApiVersionNumber(): Int
    fun WebAuthNAuthenticatorMakeCredential(
        hWnd: Pointer?, rp: RpEntity, user: UserEntity, pubKeyCredParams: CoseParams,
        clientData: ClientData, options: MakeOptions, attestation: PointerByReference,
    ): Int
    fun WebAuthNAuthenticatorGetAssertion(
        hWnd: Pointer?, rpId: WString, clientData: ClientData, options: GetOptions, assertion: PointerByReference,
    ): Int
    fun WebAuthNFreeCredentialAttestation(attestation: Pointer?)
    fun WebAuthNFreeAssertion(assertion: Pointer?)
    fun WebAuthNGetErrorName(hr: Int): WString?
}

internal interface User32 : StdCallLibrary {
    fun GetForegroundWindow(): Pointer?
    fun GetAncestor(hWnd: Pointer, flags: Int): Pointer?
}

internal interface Ole32 : StdCallLibrary {
    fun CoInitializeEx(reserved: Pointer?, coInit: Int): Int
}

/** WEBAUTHN_RP_ENTITY_INFORMATION, version 1. */
@Structure.FieldOrder("dwVersion", "pwszId", "pwszName", "pwszIcon")
internal class RpEntity : Structure() {
    @JvmField var dwVersion = 1
    @JvmField var pwszId: WString? = null
    @JvmField var pwszName: WString? = null
    @JvmField var pwszIcon: WString? = null
}

/** WEBAUTHN_USER_ENTITY_INFORMATION, version 1. */
@Structure.FieldOrder("dwVersion", "cbId", "pbId", "pwszName", "pwszIcon", "pwszDisplayName")
internal class UserEntity : Structure() {
    @JvmField var dwVersion = 1
    @JvmField var cbId = 0
    @JvmField var pbId: Pointer? = null
    @JvmField var pwszName: WString? = null
    @JvmField var pwszIcon: WString? = null
    @JvmField var pwszDisplayName: WString? = null
}

/** WEBAUTHN_COSE_CREDENTIAL_PARAMETER, version 1. */
@Structure.FieldOrder("dwVersion", "pwszCredentialType", "lAlg")
internal class CoseParam : Structure() {
    @JvmField var dwVersion = 1
    @JvmField var pwszCredentialType: WString? = null
    @JvmField var lAlg = 0
}

/** WEBAUTHN_COSE_CREDENTIAL_PARAMETERS. setKeep holds the elements while the struct is in use. */
@Structure.FieldOrder("cCredentialParameters", "pCredentialParameters")
internal class CoseParams : Structure() {
    @JvmField var cCredentialParameters = 0
    @JvmField var pCredentialParameters: Pointer? = null
    private var kept: List<Structure> = emptyList()
    fun setKeep(elements: List<Structure>) { kept = elements }
}

/** WEBAUTHN_CREDENTIAL, version 1. */
@Structure.FieldOrder("dwVersion", "cbId", "pbId", "pwszCredentialType")
internal class Credential : Structure() {
    @JvmField var dwVersion = 1
    @JvmField var cbId = 0
    @JvmField var pbId: Pointer? = null
    @JvmField var pwszCredentialType: WString? = null
}

/** WEBAUTHN_CREDENTIALS. setKeep holds the elements while the struct is in use. */
@Structure.FieldOrder("cCredentials", "pCredentials")
internal class Credentials : Structure() {
    @JvmField var cCredentials = 0
    @JvmField var pCredentials: Pointer? = null
    private var kept: List<Structure> = emptyList()
    fun setKeep(elements: List<Structure>) { kept = elements }
}

/** WEBAUTHN_EXTENSIONS, only ever sent empty. */
@Structure.FieldOrder("cExtensions", "pExtensions")
internal class Extensions : Structure() {
    @JvmField var cExtensions = 0
    @JvmField var pExtensions: Pointer? = null
}

/** WEBAUTHN_CLIENT_DATA, version 1. */
@Structure.FieldOrder("dwVersion", "cbClientDataJSON", "pbClientDataJSON", "pwszHashAlgId")
internal class ClientData : Structure() {
    @JvmField var dwVersion = 1
    @JvmField var cbClientDataJSON = 0
    @JvmField var pbClientDataJSON: Pointer? = null
    @JvmField var pwszHashAlgId: WString? = null
}

/** WEBAUTHN_AUTHENTICATOR_MAKE_CREDENTIAL_OPTIONS through version 9. */
@Structure.FieldOrder(
    "dwVersion", "dwTimeoutMilliseconds", "CredentialList", "Extensions", "dwAuthenticatorAttachment",
    "bRequireResidentKey", "dwUserVerificationRequirement", "dwAttestationConveyancePreference", "dwFlags",
    "pCancellationId", // 2
    "pExcludeCredentialList", // 3
    "dwEnterpriseAttestation", "dwLargeBlobSupport", "bPreferResidentKey", // 4
    "bBrowserInPrivateMode", // 5
    "bEnablePrf", // 6
    "pLinkedDevice", "cbJsonExt", "pbJsonExt", // 7
    "pPRFGlobalEval", "cCredentialHints", "ppwszCredentialHints", "bThirdPartyPayment", // 8
    "pwszRemoteWebOrigin", "cbPublicKeyCredentialCreationOptionsJSON", "pbPublicKeyCredentialCreationOptionsJSON",
    "cbAuthenticatorId", "pbAuthenticatorId", // 9
)
internal class MakeOptions : Structure() {
    @JvmField var dwVersion = 0
    @JvmField var dwTimeoutMilliseconds = 0
    @JvmField var CredentialList = Credentials()
    @JvmField var Extensions = Extensions()
    @JvmField var dwAuthenticatorAttachment = 0
    @JvmField var bRequireResidentKey = 0
    @JvmField var dwUserVerificationRequirement = 0
    @JvmField var dwAttestationConveyancePreference = 0
    @JvmField var dwFlags = 0
    @JvmField var pCancellationId: Pointer? = null
    @JvmField var pExcludeCredentialList: Pointer? = null
    @JvmField var dwEnterpriseAttestation = 0
    @JvmField var dwLargeBlobSupport = 0
    @JvmField var bPreferResidentKey = 0
    @JvmField var bBrowserInPrivateMode = 0
    @JvmField var bEnablePrf = 0
    @JvmField var pLinkedDevice: Pointer? = null
    @JvmField var cbJsonExt = 0
    @JvmField var pbJsonExt: Pointer? = null
    @JvmField var pPRFGlobalEval: Pointer? = null
    @JvmField var cCredentialHints = 0
    @JvmField var ppwszCredentialHints: Pointer? = null
    @JvmField var bThirdPartyPayment = 0
    @JvmField var pwszRemoteWebOrigin: Pointer? = null
    @JvmField var cbPublicKeyCredentialCreationOptionsJSON = 0
    @JvmField var pbPublicKeyCredentialCreationOptionsJSON: Pointer? = null
    @JvmField var cbAuthenticatorId = 0
    @JvmField var pbAuthenticatorId: Pointer? = null
}

/** WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS through version 9. */
@Structure.FieldOrder(
    "dwVersion", "dwTimeoutMilliseconds", "CredentialList", "Extensions", "dwAuthenticatorAttachment",
    "dwUserVerificationRequirement", "dwFlags",
    "pwszU2fAppId", "pbU2fAppId", // 2
    "pCancellationId", // 3
    "pAllowCredentialList", // 4
    "dwCredLargeBlobOperation", "cbCredLargeBlob", "pbCredLargeBlob", // 5
    "pHmacSecretSaltValues", "bBrowserInPrivateMode", // 6
    "pLinkedDevice", "bAutoFill", "cbJsonExt", "pbJsonExt", // 7
    "cCredentialHints", "ppwszCredentialHints", // 8
    "pwszRemoteWebOrigin", "cbPublicKeyCredentialRequestOptionsJSON", "pbPublicKeyCredentialRequestOptionsJSON",
    "cbAuthenticatorId", "pbAuthenticatorId", // 9
)
internal class GetOptions : Structure() {
    @JvmField var dwVersion = 0
    @JvmField var dwTimeoutMilliseconds = 0
    @JvmField var CredentialList = Credentials()
    @JvmField var Extensions = Extensions()
    @JvmField var dwAuthenticatorAttachment = 0
    @JvmField var dwUserVerificationRequirement = 0
    @JvmField var dwFlags = 0
    @JvmField var pwszU2fAppId: Pointer? = null
    @JvmField var pbU2fAppId: Pointer? = null
    @JvmField var pCancellationId: Pointer? = null
    @JvmField var pAllowCredentialList: Pointer? = null
    @JvmField var dwCredLargeBlobOperation = 0
    @JvmField var cbCredLargeBlob = 0
    @JvmField var pbCredLargeBlob: Pointer? = null
    @JvmField var pHmacSecretSaltValues: Pointer? = null
    @JvmField var bBrowserInPrivateMode = 0
    @JvmField var pLinkedDevice: Pointer? = null
    @JvmField var bAutoFill = 0
    @JvmField var cbJsonExt = 0
    @JvmField var pbJsonExt: Pointer? = null
    @JvmField var cCredentialHints = 0
    @JvmField var ppwszCredentialHints: Pointer? = null
    @JvmField var pwszRemoteWebOrigin: Pointer? = null
    @JvmField var cbPublicKeyCredentialRequestOptionsJSON = 0
    @JvmField var pbPublicKeyCredentialRequestOptionsJSON: Pointer? = null
    @JvmField var cbAuthenticatorId = 0
    @JvmField var pbAuthenticatorId: Pointer? = null
}

/** WEBAUTHN_CREDENTIAL_ATTESTATION through dwUsedTransport (version 3), over the DLL's result. */
@Structure.FieldOrder(
    "dwVersion", "pwszFormatType", "cbAuthenticatorData", "pbAuthenticatorData", "cbAttestation", "pbAttestation",
    "dwAttestationDecodeType", "pvAttestationDecode", "cbAttestationObject", "pbAttestationObject",
    "cbCredentialId", "pbCredentialId",
    "Extensions", // 2
    "dwUsedTransport", // 3
)
internal class Attestation(p: Pointer?) : Structure(p) {
    @JvmField var dwVersion = 0
    @JvmField var pwszFormatType: Pointer? = null
    @JvmField var cbAuthenticatorData = 0
    @JvmField var pbAuthenticatorData: Pointer? = null
    @JvmField var cbAttestation = 0
    @JvmField var pbAttestation: Pointer? = null
    @JvmField var dwAttestationDecodeType = 0
    @JvmField var pvAttestationDecode: Pointer? = null
    @JvmField var cbAttestationObject = 0
    @JvmField var pbAttestationObject: Pointer? = null
    @JvmField var cbCredentialId = 0
    @JvmField var pbCredentialId: Pointer? = null
    @JvmField var Extensions = Extensions()
    @JvmField var dwUsedTransport = 0

    init { fieldOrder.takeWhile { it != "Extensions" }.forEach { readField(it) } }

    /** The WEBAUTHN_CTAP_TRANSPORT_* bit used, or 0 when the DLL's revision doesn't report it. */
    fun usedTransport(): Int = if (dwVersion >= 3) readField("dwUsedTransport") as Int else 0
}

/** WEBAUTHN_ASSERTION through dwUsedTransport (version 4), over the DLL's result. */
@Structure.FieldOrder(
    "dwVersion", "cbAuthenticatorData", "pbAuthenticatorData", "cbSignature", "pbSignature", "Credential",
    "cbUserId", "pbUserId",
    "Extensions", "cbCredLargeBlob", "pbCredLargeBlob", "dwCredLargeBlobStatus", // 2
    "pHmacSecret", // 3
    "dwUsedTransport", // 4
)
internal class Assertion(p: Pointer?) : Structure(p) {
    @JvmField var dwVersion = 0
    @JvmField var cbAuthenticatorData = 0
    @JvmField var pbAuthenticatorData: Pointer? = null
    @JvmField var cbSignature = 0
    @JvmField var pbSignature: Pointer? = null
    @JvmField var Credential: Credential? = Credential()
    @JvmField var cbUserId = 0
    @JvmField var pbUserId: Pointer? = null
    @JvmField var Extensions = Extensions()
    @JvmField var cbCredLargeBlob = 0
    @JvmField var pbCredLargeBlob: Pointer? = null
    @JvmField var dwCredLargeBlobStatus = 0
    @JvmField var pHmacSecret: Pointer? = null
    @JvmField var dwUsedTransport = 0

    init { fieldOrder.takeWhile { it != "Extensions" }.forEach { readField(it) } }

    /** The WEBAUTHN_CTAP_TRANSPORT_* bit used, or 0 when the DLL's revision doesn't report it. */
    fun usedTransport(): Int = if (dwVersion >= 4) readField("dwUsedTransport") as Int else 0
}
