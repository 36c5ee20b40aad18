package metrics

/** The dropped-event metrics of one read: the log sources with drops and the total dropped. */
class ClientMetrics {
    var window: LongRange? = null
    var entries: MutableList<String> = ArrayList()
    var totals: Long? = null
    var namespace: String = ""
}
