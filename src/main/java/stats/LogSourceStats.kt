package stats

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import metrics.ClientMetrics

/** One snapshot of log_event_dropped: per log source, the dropped count per reason. */
class LogSourceStats(val counts: Map<String, Map<LogEventDropped.Reason?, Long>>, val metrics: ClientMetrics)
