package unnamed;

import androidx.health.platform.client.proto.RequestProto;
import kotlin.jvm.functions.Function0;

/**
 * Builds a LazyResultParcel's RequestContext proto from its fields; the permission token is set only
 * when there is one. Kind 6 (this one) is the only kind the code creates.
 */
final class ResultSupplier implements Function0<RequestProto.RequestContext> {
    private final LazyResultParcel parcel;

    ResultSupplier(int kind, LazyResultParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public RequestProto.RequestContext invoke() {
        RequestProto.RequestContext.Builder builder = RequestProto.RequestContext.newBuilder()
                .setCallingPackage(parcel.key)
                .setSdkVersion(parcel.version);
        if (parcel.label != null) {
            builder.setPermissionToken(parcel.label);
        }
        return builder.setIsInForeground(parcel.enabled).build();
    }
}
