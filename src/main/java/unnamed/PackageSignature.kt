package unnamed

/** The certificate a package is signed with. */
class PackageSignature(bytes: ByteArray) : KnownSignature(bytes)
