/*
 * Wraps one d instance in a final field that its constructor sets once.
 */
package unnamed;

import com.cyneren.carbit.c.d;

/**
 * Holds the running activity for ForegroundConnectServiceBroadcastReceiver.
 */
public class ActivityHolder {
    public final d activity;

    public ActivityHolder(d activity) {
        this.activity = activity;
    }
}
