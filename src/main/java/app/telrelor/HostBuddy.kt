package app.telrelor

/**
 * Who a host avatar shows: a Rive artboard of the host avatar file.
 */
interface HostBuddy {
    val artboardName: String
}

/** The avatar before any host is known: no artboard. */
object HostBuddyDefaults : HostBuddy {
    override val artboardName: String = ""
}

/** The preset hosts of the avatar file, each with its host id and artboard. */
enum class HostBuddyPreset(val id: Int, override val artboardName: String) : HostBuddy {
    Host1(1, "Host1"),
    Host2(2, "Host2"),
    Host3(3, "Host3"),
}
