// Stand-in for Play services' built-in list of Google's signing certificates, which cannot be had
// here. It starts empty; the app or a test fills it with the certificates to trust.
package unnamed;

public final class TrustedSignatures {
    public static KnownSignature[] certificates = new KnownSignature[0];

    private TrustedSignatures() {
    }
}
