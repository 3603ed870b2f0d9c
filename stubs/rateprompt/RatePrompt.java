// Stand-in for a rate-this-app prompt library: a small dialog asking to rate the app, with no store
// behind it. Every button only dismisses the dialog.
package rateprompt;

import android.app.Activity;
import android.app.AlertDialog;

public final class RatePrompt {
  private RatePrompt() {
  }

  /**
   * Shows the prompt now. The four counts are the library's waits before prompting (days since
   * install, launches, significant events, days before reminding again); this stand-in keeps no
   * usage counts, so it takes them as met.
   */
  public static void show(Activity activity, int daysUntilPrompt, int launchesUntilPrompt,
      int eventsUntilPrompt, int daysBeforeReminding) {
    CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
    new AlertDialog.Builder(activity)
        .setTitle("Rate " + appName)
        .setMessage("If you enjoy " + appName + ", would you take a moment to rate it?")
        .setPositiveButton("Rate now", null)
        .setNeutralButton("Remind me later", null)
        .setNegativeButton("No, thanks", null)
        .show();
  }
}
