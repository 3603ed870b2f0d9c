package fm.wars.gomoku;

import android.content.Context;

/**
 * User-icon resource utilities.
 */
public final class IconResources {

    /**
     * Translates an icon key to the drawable resource id used for rendering.
     */
    public static int iconResId(Context context, String icon) {
        // A null or empty key gets the default icon.
        if (icon == null || icon.length() == 0)
            return context.getResources().getIdentifier("icon_def", "drawable", context.getPackageName());
        // Special-case short codes starting with 'no_' or 'bot_'
        String name = icon;
        // Keys starting with "no_" or "bot_" are used as resource names directly; others get a
        // prefix, so "cat" looks up "icon_cat".
        if (!icon.startsWith("no_") && !icon.startsWith("bot_"))
            name = "icon_" + icon;
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // An unknown drawable falls back to icon_need_upgrade; 0 is returned only if that one is
        // missing too.
        if (resId == 0) {
            resId = context.getResources().getIdentifier("icon_need_upgrade", "drawable", context.getPackageName());
        }
        return resId;
    }

    /**
     * Returns true if the icon is expected to be a drawable resource identified as icon_&lt;icon&gt;
     * @param icon icon name
     * @return true if icon is meaningful to consider as drawable resource
     */
    public static boolean isIconKey(String icon) {
        // Uses the same prefix rule as iconResId; keep the two in step.
        return icon != null && icon.length() != 0 && !icon.startsWith("no_") && !icon.startsWith("bot_");
    }
}
