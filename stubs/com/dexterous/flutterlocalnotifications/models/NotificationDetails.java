package com.dexterous.flutterlocalnotifications.models;

import java.io.Serializable;

/**
 * Stand-in for flutter_local_notifications' NotificationDetails, which no registry serves. The code
 * only holds and serializes it (inside ForegroundServiceStartParameter).
 */
public class NotificationDetails implements Serializable {
}
