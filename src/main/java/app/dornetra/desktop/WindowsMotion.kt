/*
 * Reports whether the OS has client-area animation turned off. A JNA binding to user32 is loaded
 * lazily, and only on Windows; each call asks it for the setting, and a missing binding or a
 * failed call gives false.
 */
package app.dornetra.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

/**
 * Reduced-motion probe. On Windows it reads `SPI_GETCLIENTAREAANIMATION` via JNA against user32;
 * everywhere else it returns false.
 */
internal object WindowsMotion {
    /** True when the OS asks for reduced motion. Safe everywhere: any failure reads as false. */
    fun reduced(): Boolean {
        val u: User32 = user32 ?: return false
        // Starts at 1, so a call that succeeds without writing the value reads as animation on
        // rather than reduced.
        val enabled = IntByReference(1)
        return runCatching {
            u.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, enabled, 0) && enabled.value == 0
        }.getOrDefault(false)
    }

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042

    private interface User32 : Library {
        fun SystemParametersInfoW(uiAction: Int, uiParam: Int, pvParam: IntByReference, fWinIni: Int): Boolean
    }

    // Resolved once; null on non-Windows JVMs or when user32 can't be loaded.
    private val user32: User32? by lazy {
        val os = System.getProperty("os.name").orEmpty()
        if (!os.startsWith("Windows", ignoreCase = true)) null
        else runCatching { Native.load("user32", User32::class.java) }.getOrNull()
    }
}
