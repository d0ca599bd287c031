package unnamed;

import android.os.Parcelable;

public final class LazyResultParcel extends BaseResultParcel {
    public final String key;
    public final int version;
    public final String label;
    public final boolean enabled;
    public final cu0 lazyResult;

    public LazyResultParcel(String key, int version, String label, boolean enabled) {
        super();
        this.key = key;
        this.version = version;
        this.label = label;
        this.enabled = enabled;
        // Assigned last so every other field is set before the supplier, which receives this, can
        // run.
        this.lazyResult = new cu0(new ResultSupplier(6, this));
    }

    @Override
    public final Result getResult() {
        // The stored value is cast to ResultValue, so a supplier that yields any other type throws
        // here.
        Object value = this.lazyResult.a();
        return (ResultValue) value;
    }

    public static final Parcelable.Creator<LazyResultParcel> CREATOR = new ParcelCreator(2);
}
