/*
 * Gathers a notification's parts in public fields and a template Notification. build copies them
 * into a platform Notification.Builder, adds each action, and then overwrites the result's flags
 * and stream type with the template's. Callers set the fields and flags first and call build last;
 * each call to build makes a new Notification.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Collects the parts of a notification and builds it through the platform's Notification.Builder.
 * The icon, when, sound, audio attributes, ticker, delete intent and flags are taken from
 * {@link #notification}; the texts, content intent and actions from the fields of this class.
 */
public class NotificationBuilder {
    /**
     * Limit used by limitCharSequenceLength, 5120 characters: a 6000-character text comes back as
     * its first 5120.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean showWhen = true;
    public final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // Defaults the shown time to the moment of construction; setting notification.when later
        // overrides it.
        notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setFlag(int mask, boolean value) {
        if (value) {
            // For example, flags 0b01 with setFlag(0b10, true) become 0b11, and setFlag(0b01,
            // false) then leaves 0b10.
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // Channel ids exist from API 26; before that the channel is not used and the one-argument
        // constructor, deprecated from API 26, is called.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setTicker(notification.tickerText)
                .setSound(notification.sound, notification.audioAttributes);
        for (NotificationCompat.Action action : actions) {
            builder.addAction(new Notification.Action.Builder(action.getIcon(), action.title, action.actionIntent).build());
        }
        Notification built = builder.build();
        // Copied after build, so these values replace whatever flags the builder computed.
        built.flags = notification.flags;
        built.audioStreamType = notification.audioStreamType;
        return built;
    }
}
