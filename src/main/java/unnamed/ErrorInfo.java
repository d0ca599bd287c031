package unnamed;

/** The error a State may carry. */
class ErrorInfo {
}
