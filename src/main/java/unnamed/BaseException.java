/*
 * An unchecked exception that only carries a message, passed straight to RuntimeException.
 */
package unnamed;

class BaseException extends RuntimeException {
    BaseException(String message) {
        super(message);
    }
}
