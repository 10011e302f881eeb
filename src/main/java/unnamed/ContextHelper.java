package unnamed;

import android.content.Context;

public final class ContextHelper {
    private ContextHelper() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
