/*
 * Plays streams through the real libmpv, loaded with JNA, and renders its frames with mpv's
 * software render API ("sw") into images that VideoSurface draws. One engine plays one stream.
 */
package app.dornetra.player.mpv

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize

import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

@Suppress("FunctionName")
internal interface LibMpv : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(handle: Pointer): Int
    fun mpv_set_option_string(handle: Pointer, name: String, value: String): Int
    fun mpv_set_property_string(handle: Pointer, name: String, value: String): Int
    /** [args] is passed as a NULL-terminated char** array. */
    fun mpv_command(handle: Pointer, args: Array<String>): Int
    fun mpv_request_log_messages(handle: Pointer, minLevel: String): Int
    fun mpv_wait_event(handle: Pointer, timeout: Double): Pointer
    fun mpv_wakeup(handle: Pointer)
    fun mpv_error_string(error: Int): String
    fun mpv_terminate_destroy(handle: Pointer)
    fun mpv_render_context_create(result: PointerByReference, handle: Pointer, params: Pointer): Int
    fun mpv_render_context_set_update_callback(context: Pointer, callback: UpdateCallback?, data: Pointer?)
    fun mpv_render_context_update(context: Pointer): Long
    fun mpv_render_context_render(context: Pointer, params: Pointer): Int
    fun mpv_render_context_free(context: Pointer)

    fun interface UpdateCallback : Callback {
        fun invoke(data: Pointer?)
    }

    companion object {
        /** Debian's libmpv2 ships libmpv.so.2; Windows builds name the DLL mpv-2 or libmpv-2. */
        val instance: LibMpv by lazy {
            val names = listOf("mpv", "libmpv.so.2", "mpv-2", "libmpv-2")
            names.firstNotNullOfOrNull { runCatching { Native.load(it, LibMpv::class.java) }.getOrNull() }
                ?: throw UnsatisfiedLinkError("libmpv not found (tried ${names.joinToString()})")
        }
    }
}

private interface LibC : Library {
    fun setlocale(category: Int, locale: String): Pointer?
}

// mpv_render_param_type and mpv_event_id values from mpv's render.h and client.h.
private const val PARAM_API_TYPE = 1
private const val PARAM_SW_SIZE = 17
private const val PARAM_SW_FORMAT = 18
private const val PARAM_SW_STRIDE = 19
private const val PARAM_SW_POINTER = 20
private const val EVENT_LOG_MESSAGE = 2
private const val EVENT_START_FILE = 6
private const val EVENT_END_FILE = 7
private const val EVENT_PLAYBACK_RESTART = 21
private const val END_FILE_EOF = 0
private const val END_FILE_ERROR = 4

class MpvPlayerEngine(muted: Boolean = false) {
    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val state: StateFlow<PlaybackState> = _state

    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    /** The last frame mpv rendered, at [size]. */
    internal val frame: StateFlow<ImageBitmap?> = _frame

    /** The surface's size in pixels; frames are rendered (letterboxed) at this size. */
    @Volatile
    internal var size = IntSize(640, 360)

    private val mpv = LibMpv.instance
    private val handle: Pointer
    private val context: Pointer
    private val frameReady = Semaphore(0)
    private val onUpdate = LibMpv.UpdateCallback { frameReady.release() }
    private val events: Thread
    private val renderer: Thread

    @Volatile
    private var released = false

    /** 0 is silent, 1 is full volume. */
    var volume: Float = 1f
        set(value) {
            field = value
            if (!released) mpv.mpv_set_property_string(handle, "volume", (value * 100).roundToInt().toString())
        }

    init {
        // libmpv refuses to start unless numbers are formatted the C way.
        if (Platform.isLinux()) Native.load("c", LibC::class.java).setlocale(1 /* LC_NUMERIC */, "C")
        handle = checkNotNull(mpv.mpv_create()) { "mpv_create failed" }
        mapOf("vo" to "libmpv", "idle" to "yes", "ytdl" to "no", "network-timeout" to "15", "mute" to if (muted) "yes" else "no")
            .forEach { (name, value) -> mpv.mpv_set_option_string(handle, name, value) }
        // A muted engine opens no audio device: several at once (Multiview) must not race for it.
        if (muted) mpv.mpv_set_option_string(handle, "ao", "null")
        check(mpv.mpv_initialize(handle) >= 0) { "mpv_initialize failed" }
        mpv.mpv_request_log_messages(handle, "info")
        val apiType = Memory(3).apply { setString(0, "sw") }
        val result = PointerByReference()
        check(mpv.mpv_render_context_create(result, handle, params(PARAM_API_TYPE to apiType)) >= 0) { "mpv software renderer unavailable" }
        context = result.value
        mpv.mpv_render_context_set_update_callback(context, onUpdate, null)
        events = thread(name = "mpv-events", isDaemon = true) { while (!released) event(mpv.mpv_wait_event(handle, 0.5)) }
        renderer = thread(name = "mpv-render", isDaemon = true) {
            val target = Target()
            while (!released) {
                if (frameReady.tryAcquire(500, TimeUnit.MILLISECONDS) && !released &&
                    mpv.mpv_render_context_update(context) and 1L != 0L // MPV_RENDER_UPDATE_FRAME
                ) render(target)
            }
        }
    }

    fun play(source: MediaSource) {
        _state.value = PlaybackState.Loading
        mpv.mpv_command(handle, arrayOf("loadfile", source.url))
    }

    /** Stops playback and frees libmpv; the engine can't be used afterwards. */
    fun release() {
        if (released) return
        released = true
        _state.value = PlaybackState.Idle
        mpv.mpv_wakeup(handle)
        frameReady.release()
        // Destroying waits for mpv's own threads, which can take a moment on a stalled stream.
        thread(name = "mpv-release") {
            events.join()
            renderer.join()
            mpv.mpv_render_context_set_update_callback(context, null, null)
            mpv.mpv_render_context_free(context)
            mpv.mpv_terminate_destroy(handle)
        }
    }

    private fun event(e: Pointer) {
        val data = e.getPointer(16)
        when (e.getInt(0)) {
            EVENT_LOG_MESSAGE -> MpvLog.sink?.let { sink ->
                val p = Native.POINTER_SIZE.toLong()
                sink("[${data.getPointer(0).getString(0)}] ${data.getPointer(p).getString(0)}: ${data.getPointer(2 * p).getString(0).trimEnd()}")
            }
            EVENT_START_FILE -> _state.value = PlaybackState.Loading
            EVENT_PLAYBACK_RESTART -> _state.value = PlaybackState.Playing
            EVENT_END_FILE -> when (data.getInt(0)) {
                END_FILE_EOF -> _state.value = PlaybackState.Ended
                END_FILE_ERROR -> _state.value = PlaybackState.Failed(mpv.mpv_error_string(data.getInt(4)))
            }
        }
    }

    /** The pixel buffer that mpv renders into, reused while the size stays the same. */
    private class Target {
        var width = 0
        var height = 0
        var stride = 0
        var memory: Memory? = null
        var pixels: Pointer? = null
        val format = Memory(5).apply { setString(0, "rgb0") }
        val sizeArg = Memory(8)
        val strideArg = Memory(Native.SIZE_T_SIZE.toLong())
    }

    private fun render(t: Target) {
        val w = size.width.coerceAtLeast(16)
        val h = size.height.coerceAtLeast(16)
        if (w != t.width || h != t.height) {
            t.width = w
            t.height = h
            t.stride = (w * 4 + 63) / 64 * 64
            t.memory = Memory(t.stride.toLong() * h + 64).also { t.pixels = it.align(64) }
            t.sizeArg.setInt(0, w)
            t.sizeArg.setInt(4, h)
            if (Native.SIZE_T_SIZE == 8) t.strideArg.setLong(0, t.stride.toLong()) else t.strideArg.setInt(0, t.stride)
        }
        val params = params(PARAM_SW_SIZE to t.sizeArg, PARAM_SW_FORMAT to t.format, PARAM_SW_STRIDE to t.strideArg, PARAM_SW_POINTER to t.pixels)
        if (mpv.mpv_render_context_render(context, params) < 0) return
        val bytes = t.pixels!!.getByteArray(0, t.stride * h)
        // rgb0 is R, G, B and an unused byte, which is Skia's RGB_888X.
        _frame.value = Image.makeRaster(ImageInfo(w, h, ColorType.RGB_888X, ColorAlphaType.OPAQUE), bytes, t.stride).toComposeImageBitmap()
    }

    /** A zero-terminated mpv_render_param array: { int type; void *data; } each. */
    private fun params(vararg entries: Pair<Int, Pointer?>): Memory {
        val entry = 2L * Native.POINTER_SIZE
        return Memory(entry * (entries.size + 1)).apply {
            clear()
            entries.forEachIndexed { i, (type, data) ->
                setInt(i * entry, type)
                setPointer(i * entry + Native.POINTER_SIZE, data)
            }
        }
    }
}
