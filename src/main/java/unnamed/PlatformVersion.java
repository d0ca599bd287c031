package unnamed;

/** The platform's build version code and, when known, its SDK extension version. */
public record PlatformVersion(int buildVersionCode, Integer sdkExtensionVersion) {
}
