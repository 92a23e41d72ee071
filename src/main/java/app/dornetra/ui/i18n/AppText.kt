/*
 * The app's strings read outside composition, for notifications, the tray and error messages.
 */
package app.dornetra.ui.i18n

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

object AppText {
    /** The string [res] in the current locale with [args] filled in. */
    fun get(res: StringResource, vararg args: Any): String = runBlocking { getString(res, *args) }
}
