/*
 * Holds one public, mutable interval, zero until a caller assigns it.
 */
package unnamed;

final class AppConfig {
    public long interval;
}
