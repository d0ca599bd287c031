/*
 * Checks two value mappings. PlatformExceptions.createException turns each PlatformFailure code
 * into an exception of a fixed class that keeps the failure's message. HealthConnectVersionInfo's
 * equality and hash depend on both its long value and its PlatformVersion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.RemoteException;
import java.io.IOException;
import org.junit.Test;

public class PlatformValuesTest {
    @Test
    public void failureCodesGiveTheirExceptionsWithTheMessage() {
        // The two arrays are parallel, so codes[i] must give types[i]. Several codes share a
        // class: 4 and 10000 both give SecurityException, and 1 and 10009 both give
        // UnsupportedOperationException.
        int[] codes = {4, 10000, 10002, 10005, 10006, 10010, 1, 10009};
        Class<?>[] types = {SecurityException.class, SecurityException.class, IllegalArgumentException.class, RemoteException.class, IOException.class, RemoteException.class, UnsupportedOperationException.class, UnsupportedOperationException.class};
        for (int i = 0; i < codes.length; i++) {
            // Each message differs by index ("m0", "m1", ...), so a failure that lost or swapped
            // its message would fail here.
            Exception e = PlatformExceptions.createException(new PlatformFailure(codes[i], "m" + i));
            assertEquals(types[i], e.getClass());
            assertEquals("m" + i, e.getMessage());
        }
    }

    @Test
    public void versionInfoComparesAndHashesBothValues() {
        HealthConnectVersionInfo info = new HealthConnectVersionInfo(7L, new PlatformVersion(34, 13));
        assertEquals(info, new HealthConnectVersionInfo(7L, new PlatformVersion(34, 13)));
        assertEquals(info.hashCode(), new HealthConnectVersionInfo(7L, new PlatformVersion(34, 13)).hashCode());
        assertNotEquals(info, new HealthConnectVersionInfo(new PlatformVersion(34, 13)));
        // A null second component of PlatformVersion counts in equality.
        assertNotEquals(info, new HealthConnectVersionInfo(7L, new PlatformVersion(34, null)));
        // Without the long value, the hash equals the PlatformVersion's own hash.
        assertEquals(new PlatformVersion(35, null).hashCode(), new HealthConnectVersionInfo(new PlatformVersion(35, null)).hashCode());
    }
}
