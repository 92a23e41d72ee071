/*
 * Channel logos: a playlist's own logo URL, or one from the logo service at [Logos.baseUrl] by the
 * channel's name; fetched once through the app's HTTP client and drawn in a small box, with the
 * channel's initial while none is there.
 */
package app.dornetra.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image as SkiaImage

object Logos {
    /** The logo service; DORNETRA_LOGOS_URL overrides it. */
    @Volatile var baseUrl: String = "https://logos.dornetra.app"

    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    /** The channel's own logo when it is a URL, else the service's logo for [name]. */
    fun url(own: String?, name: String): String =
        own?.takeIf { it.startsWith("http") }
            ?: "$baseUrl/${name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')}.png"

    internal suspend fun load(http: HttpClient, url: String): ImageBitmap? =
        cache[url] ?: runCatching {
            SkiaImage.makeFromEncoded(http.get(url).readRawBytes()).toComposeImageBitmap()
        }.getOrNull()?.also { cache[url] = it }
}

@Composable
fun ChannelLogo(http: HttpClient, own: String?, name: String, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, own, name) { value = Logos.load(http, Logos.url(own, name)) }
    Box(modifier.size(40.dp).background(MaterialTheme.colorScheme.secondaryContainer), Alignment.Center) {
        image?.let { Image(it, name, Modifier.size(40.dp)) }
            ?: Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}
