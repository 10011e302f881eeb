/*
 * Passes straight to the three-argument Service.startForeground, which exists from API 29; the id
 * must not be 0.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

/**
 * The typed startForeground, from API 29.
 */
public final class ServiceApi29Helper {
    private ServiceApi29Helper() {
    }

    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
