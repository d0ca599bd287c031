package unnamed

/** A pair of values; findApkWithLibrary (kind 3) holds the open APK in [first] and the library's entry in [second]. */
class SharedHolder(val kind: Int, val flag: Boolean) {
    var first: Any? = null
    var second: Any? = null
}
