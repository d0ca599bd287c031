package unnamed

/** Which records of a type may be read: all (read permission), only this app's own (write permission), or none. */
enum class AccessLevel { ALL, OWN, NONE }
