/*
 * Serializable holder for a foreground service start: it holds notification details, a start mode
 * and a list of foreground service type codes, and prints all three in toString.
 */
package unnamed;

import com.dexterous.flutterlocalnotifications.models.NotificationDetails;

import java.io.Serializable;
import java.util.ArrayList;

public final class ForegroundServiceStartParameter implements Serializable {
    /**
     * The list is stored as passed, not copied, and the object serializes only if this list and
     * NotificationDetails do.
     */
    public final ArrayList<Integer> foregroundServiceTypes;
    public final NotificationDetails notificationData;
    /**
     * Kept as a raw int; no range is checked here.
     */
    public final int startMode;

    public ForegroundServiceStartParameter(NotificationDetails notificationDetails, int startMode, ArrayList<Integer> foregroundServiceTypes) {
        this.notificationData = notificationDetails;
        this.startMode = startMode;
        this.foregroundServiceTypes = foregroundServiceTypes;
    }

    public final String toString() {
        return "ForegroundServiceStartParameter{notificationData=" + this.notificationData + ", startMode=" + this.startMode + ", foregroundServiceTypes=" + this.foregroundServiceTypes + '}';
    }
}
