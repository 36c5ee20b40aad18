/*
 * One log upload: where it posts, what it sends, and an optional API key.
 */
package request

import java.net.URL
import payload.LogRequest

class HttpRequest(val url: URL, val body: LogRequest, val apiKey: String?)
