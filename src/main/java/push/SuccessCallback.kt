package push

/** What the token task's success listener hands the result to. */
fun interface SuccessCallback {
    fun invoke(result: Any?)
}
