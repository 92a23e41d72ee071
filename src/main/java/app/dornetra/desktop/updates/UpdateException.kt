package app.dornetra.desktop.updates

/**
 * An update failure whose message is meant for the user.
 */
internal class UpdateException(override val message: String) : Exception(message)
