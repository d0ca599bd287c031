/*
 * Parcelable wrapper whose proto is built lazily. The constructor stores the key, version, label
 * and enabled flag, and hands the building of the request context to a supplier. The first
 * getProto call computes the value, and later calls reuse the same result.
 */
package unnamed;

import android.os.Parcelable;
import androidx.health.platform.client.impl.data.ProtoParcelable;
import androidx.health.platform.client.proto.RequestProto;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class LazyResultParcel extends ProtoParcelable<RequestProto.RequestContext> {
    public final String key;
    public final int version;
    public final String label;
    public final boolean enabled;
    public final Lazy lazyResult;

    public LazyResultParcel(String key, int version, String label, boolean enabled) {
        super();
        this.key = key;
        this.version = version;
        this.label = label;
        this.enabled = enabled;
        this.lazyResult = LazyKt.lazy(new ResultSupplier(6, this));
    }

    @Override
    public final RequestProto.RequestContext getProto() {
        // The stored value is cast to RequestProto.RequestContext, so a supplier that yields any other type throws
        // here.
        Object value = this.lazyResult.getValue();
        return (RequestProto.RequestContext) value;
    }

    /**
     * Android reads this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LazyResultParcel> CREATOR = new ParcelCreator(2);
}
