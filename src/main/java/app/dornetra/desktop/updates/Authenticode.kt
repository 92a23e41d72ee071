/*
 * Checks whether a file carries a valid Authenticode signature by running a PowerShell script, and
 * returns the signer's certificate subject only when both the check and PowerShell succeed.
 */
package app.dornetra.desktop.updates

import java.io.File

/**
 * Reads the Authenticode signature of a file through PowerShell.
 */
internal object Authenticode {

    /**
     * The signer subject, or null when the signature is not valid or PowerShell
     * fails. A file without any signature is not valid either.
     */
    fun validSigner(file: File): String? {
        val script =
            "\$s = Get-AuthenticodeSignature -LiteralPath ${MsiInstaller.q(file.absolutePath)}; " +
                "if (\$s.Status -eq 'Valid') { \$s.SignerCertificate.Subject }"
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-EncodedCommand",
            MsiInstaller.encode(script),
        ).redirectErrorStream(true).start()
        // The whole output is read before waitFor, so a full pipe cannot block PowerShell. The
        // script prints nothing unless Status is Valid, so empty output means no signer.
        val out = process.inputStream.bufferedReader().readText().trim()
        return out.takeIf { process.waitFor() == 0 && it.isNotEmpty() }
    }
}
