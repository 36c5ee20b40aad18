package app.logging.metrics

/** Why events were dropped, stored by number in log_event_dropped.reason. */
enum class EventDropReason(val number: Int) {
    MESSAGE_TOO_OLD(1),
    INVALID_PAYLOD(5);

    companion object {
        fun forNumber(number: Int): EventDropReason? = values().find { it.number == number }
    }
}
