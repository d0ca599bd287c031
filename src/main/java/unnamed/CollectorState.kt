package unnamed

/** The data a store's initialization is working on. */
class CollectorState {
    var value: Any? = null
}
