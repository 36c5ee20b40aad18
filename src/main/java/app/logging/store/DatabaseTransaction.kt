package app.logging.store

/** Work run on the store's database inside one transaction. */
interface DatabaseTransaction {
    fun apply(input: Any?): Any?
}
