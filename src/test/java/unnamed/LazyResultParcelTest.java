/*
 * Checks that LazyResultParcel copies its four constructor values into a RequestContext proto and
 * comes through a Parcel round trip equal to the original, with and without a permission token.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import androidx.health.platform.client.proto.RequestProto;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LazyResultParcelTest {
    private static LazyResultParcel roundTrip(LazyResultParcel value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required so CREATOR reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        LazyResultParcel back = LazyResultParcel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void protoHoldsFieldsAndParcelRoundTripIsEqual() {
        LazyResultParcel value = new LazyResultParcel("com.example", 35, "token", true);
        RequestProto.RequestContext proto = value.getProto();
        assertEquals("com.example", proto.getCallingPackage());
        assertEquals(35, proto.getSdkVersion());
        assertEquals("token", proto.getPermissionToken());
        assertEquals(true, proto.getIsInForeground());
        LazyResultParcel back = roundTrip(value);
        assertEquals(value, back);
        // After the round trip label holds the permission token.
        assertEquals("token", back.label);

        LazyResultParcel noToken = new LazyResultParcel("com.example", 1, null, false);
        // A null token leaves the proto field unset, and label comes back null after the round
        // trip.
        assertFalse(noToken.getProto().hasPermissionToken());
        LazyResultParcel backNoToken = roundTrip(noToken);
        assertEquals(noToken, backNoToken);
        assertNull(backNoToken.label);
    }
}
