package payload

import java.io.Reader
import org.json.JSONObject

class LogResponse(val nextRequestMillis: Long) {
    companion object {
        /** Reads {"nextRequestWaitMillis": n}. */
        fun parse(reader: Reader): LogResponse = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
