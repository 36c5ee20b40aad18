package app.logging.priority

/** An event's priority, stored by ordinal in transport_contexts.priority. */
enum class Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
