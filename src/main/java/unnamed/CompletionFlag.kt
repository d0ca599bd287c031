package unnamed

/** Set once a store's initialization has completed. */
class CompletionFlag {
    @Volatile
    var value = false
}
