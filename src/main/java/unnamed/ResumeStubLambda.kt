package unnamed

/** Suspend block that always fails with a [NullPointerException]. */
class ResumeStubLambda {
    /**
     * Never returns normally; any caller awaiting it gets the exception.
     */
    suspend fun invoke() {
        throw NullPointerException()
    }
}
