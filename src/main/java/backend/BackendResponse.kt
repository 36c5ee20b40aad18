/*
 * One send's outcome: its status code, a redirect URL, and the wait before the next request.
 */
package backend

import java.net.URL

class BackendResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
