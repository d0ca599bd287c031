package unnamed

/** Receives the profile installer's result codes and diagnostics. */
interface ResultReporter {
    fun reportResult(result: Int, cause: Any?)

    fun logCompressedProfileDiagnostic()
}
