/*
 * Picture-in-picture state: while the player is shown in the small floating window, the main
 * window's geometry is not saved.
 */
package app.dornetra.ui.player

object PictureInPictureWindow {
    /** True while picture-in-picture is shown. */
    @Volatile var active: Boolean = false
}
