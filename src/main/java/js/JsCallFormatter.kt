package js

object JsCallFormatter {
    /** A javascript: URL calling the page's callback with the JSON object. */
    fun format(callback: String, json: String): String = "javascript:$callback($json)"
}
