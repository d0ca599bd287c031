package unnamed

/** Marks the classes that serve a channel (HealthChannelHandler, ProfileInstallerImpl); they share no member. */
interface ChannelServer
