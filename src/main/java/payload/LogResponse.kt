package payload

import java.io.IOException
import java.io.Reader
import org.json.JSONException
import org.json.JSONObject

class LogResponse(val nextRequestMillis: Long) {
    companion object {
        /** Reads {"nextRequestWaitMillis": n}; a body that is empty or not JSON is an IOException. */
        fun parse(reader: Reader): LogResponse = try {
            LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
        } catch (e: JSONException) {
            throw IOException("Not a log response", e)
        }
    }
}
