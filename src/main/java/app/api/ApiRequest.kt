package app.api

/** A request: the address it is posted to and its form fields. */
open class ApiRequest(val url: String) {
    val fields = LinkedHashMap<String, String?>()

    fun setParams(params: Map<String, String?>) {
        fields.putAll(params)
    }
}
