package util

object MimeUtils {
    /** True when the MIME type is of the top-level type, e.g. ("image", "image/png"). */
    fun matchesType(type: String, mime: String): Boolean = mime.lowercase().startsWith(type.lowercase() + "/")
}
