package stats

import app.logging.metrics.EventDropReason
import metrics.ClientMetrics

/** One snapshot of log_event_dropped: per log source, the dropped count per reason. */
class LogSourceStats(val counts: Map<String, Map<EventDropReason?, Long>>, val metrics: ClientMetrics)
