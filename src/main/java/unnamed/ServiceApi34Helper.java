/*
 * Forwards to the same three-argument startForeground; the type is a combination of ServiceInfo
 * FOREGROUND_SERVICE_TYPE flags, and the id must not be 0.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

/**
 * The typed startForeground from API 34, where the type must be one the manifest declares.
 */
public final class ServiceApi34Helper {
    private ServiceApi34Helper() {
    }

    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
