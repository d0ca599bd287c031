/*
 * Value object that pairs an optional APK version code with a PlatformVersion. Equality, hashing
 * and the text form all cover both fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class HealthConnectVersionInfo {
    public final Long apkVersionCode;
    public final PlatformVersion platformVersion;

    public HealthConnectVersionInfo(PlatformVersion platformVersion) {
        // With only a platform version given, apkVersionCode stays null; equals, hashCode and
        // toString each handle that null.
        this.apkVersionCode = null;
        this.platformVersion = platformVersion;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HealthConnectVersionInfo)) {
            return false;
        }
        HealthConnectVersionInfo healthConnectVersionInfo = (HealthConnectVersionInfo) obj;
        if (!Intrinsics.areEqual(this.apkVersionCode, healthConnectVersionInfo.apkVersionCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.platformVersion, healthConnectVersionInfo.platformVersion)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Long l = this.apkVersionCode;
        // The result is 31 times the code's hash, using 0 when the code is null, plus the platform
        // version's hash. With a null code this is just platformVersion.hashCode().
        return this.platformVersion.hashCode() + ((l == null ? 0 : l.hashCode()) * 31);
    }

    public final String toString() {
        return "HealthConnectVersionInfo(apkVersionCode=" + this.apkVersionCode + ", platformVersion=" + this.platformVersion + ")";
    }

    /**
     * apkVersionCode may be null here too.
     */
    public HealthConnectVersionInfo(Long apkVersionCode, PlatformVersion platformVersion) {
        this.apkVersionCode = apkVersionCode;
        this.platformVersion = platformVersion;
    }
}
