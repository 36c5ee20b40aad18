package app.logging.sync

/** Work on the store that runs as one unit. */
interface CriticalSection {
    fun execute(): Any?
}
