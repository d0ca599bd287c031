/*
 * Turns the parcel form of a LazyResultParcel back into an object. createFromParcel reads the
 * storage flag and passes the proto bytes to parse, whether they sit inline or in shared memory.
 * parse decodes the RequestContext and passes its four fields to the constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.health.platform.client.impl.data.SharedMemory27Impl;
import androidx.health.platform.client.proto.InvalidProtocolBufferException;
import androidx.health.platform.client.proto.RequestProto;

/**
 * Reads a LazyResultParcel back from what ProtoParcelable writes: a storage flag, then the proto's
 * bytes in place (0) or in shared memory (1). Kind 2 (this one) is the only kind the code creates.
 */
final class ParcelCreator implements Parcelable.Creator<LazyResultParcel> {
    ParcelCreator(int kind) {
    }

    @Override
    public LazyResultParcel createFromParcel(Parcel source) {
        int storage = source.readInt();
        switch (storage) {
            case 0:
                byte[] payload = source.createByteArray();
                // A null array gives a null result instead of a parse failure.
                return payload == null ? null : parse(payload);
            case 1:
                return SharedMemory27Impl.INSTANCE.parseParcelUsingSharedMemory(source, ParcelCreator::parse);
            default:
                throw new IllegalArgumentException("Unknown storage: " + storage);
        }
    }

    @Override
    public LazyResultParcel[] newArray(int size) {
        return new LazyResultParcel[size];
    }

    private static LazyResultParcel parse(byte[] bytes) {
        RequestProto.RequestContext proto;
        try {
            proto = RequestProto.RequestContext.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            // Malformed bytes surface as IllegalArgumentException, with the parse error as the
            // cause.
            throw new IllegalArgumentException(e);
        }
        // The token is taken only when the proto marks it present, so an unset token stays null.
        String token = proto.hasPermissionToken() ? proto.getPermissionToken() : null;
        return new LazyResultParcel(proto.getCallingPackage(), proto.getSdkVersion(), token, proto.getIsInForeground());
    }
}
