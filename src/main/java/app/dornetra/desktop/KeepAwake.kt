/*
 * set queues a SetThreadExecutionState call on the keep-awake executor, so the same thread makes
 * every call and later calls replace the state that earlier ones set.
 */
package app.dornetra.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import java.util.concurrent.Executors

/**
 * Keeps the system awake while a stream plays by requesting
 * ES_CONTINUOUS | ES_SYSTEM_REQUIRED on Windows. No-op elsewhere.
 *
 * Each OS call runs on a single daemon thread, so requests are serialized.
 */
internal object KeepAwake {

    private val thread =
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "keep-awake").apply { isDaemon = true }
        }

    // Loaded lazily and only on Windows; null if JNA cannot load kernel32.
    private val kernel: Kernel32? by lazy {
        // A missing os.name property counts as non-Windows.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) {
            null
        } else {
            // Load failure yields null, so later set calls do nothing instead of throwing.
            runCatching { Native.load("kernel32", Kernel32::class.java) }.getOrNull()
        }
    }

    /**
     * Returns at once; the call runs later in submission order and its result is ignored.
     */
    fun set(on: Boolean) {
        thread.execute {
            kernel?.SetThreadExecutionState(
                // ES_CONTINUOUS | ES_SYSTEM_REQUIRED, or ES_CONTINUOUS alone to clear the request
                if (on) -2147483647 else Int.MIN_VALUE,
            )
        }
    }

    private interface Kernel32 : Library {
        fun SetThreadExecutionState(flags: Int): Int
    }
}
