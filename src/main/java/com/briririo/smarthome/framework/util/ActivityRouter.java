package com.briririo.smarthome.framework.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Sends the user back through the launch screen when the app's language changed while it ran.
 */
public class ActivityRouter {

    private static String startLanguage;

    /**
     * The launcher records the current language. Any other screen created under a different
     * language finishes and restarts the app from the launcher in a new task.
     */
    public static void restartOnLanguageChange(Activity activity, Class<? extends Activity> launcher) {
        String language = activity.getResources().getConfiguration().locale.toString();
        if (startLanguage == null || launcher.isInstance(activity)) {
            startLanguage = language;
            return;
        }
        if (!startLanguage.equals(language)) {
            startLanguage = language;
            Intent intent = new Intent(activity, launcher);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
