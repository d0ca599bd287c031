/*
 * GenericArrayType whose component type is canonicalized through GsonTypes when it is built.
 * Hashing, naming and equality all defer to that component.
 */
package unnamed;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {
    public final Type componentType;

    public GenericArrayTypeImpl(Type type) {
        // A null component fails here before canonicalization is attempted.
        Objects.requireNonNull(type);
        this.componentType = GsonTypes.canonicalizeType(type);
    }

    @Override // java.lang.reflect.GenericArrayType
    public Type getGenericComponentType() {
        return this.componentType;
    }

    public int hashCode() {
        return this.componentType.hashCode();
    }

    public String toString() {
        return GsonTypes.typeName(this.componentType) + "[]";
    }

    public boolean equals(Object o) {
        // Can equal any GenericArrayType that GsonTypes.typesEqual accepts, not only instances of
        // this class.
        return (o instanceof GenericArrayType) && GsonTypes.typesEqual(this, (GenericArrayType) o);
    }
}
