package fm.wars.gomoku;

import android.content.Context;

import fm.wars.chessquest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for game types, opening titles, report reasons and game results.
 */
public final class GameText {

    /**
     * Formats the list title for openings; other categories get an empty title.
     */
    public static String formatOpeningTitle(Context ctx, String galias, String label, int count) {
        // Only the "opening" category gets a formatted title; galias must be non-null, since
        // equals is called on it.
        if (galias.equals("opening")) {
            return ctx.getString(R.string.openings_list_title_format, label, count);
        } else {
            return "";
        }
    }

    /**
     * Localizes a title for openings; other categories get the title unchanged.
     */
    public static String localizeTitle(Context ctx, String galias, String title) {
        // Only "opening" titles are looked up as resources; any other category returns the title
        // as given.
        if (galias.equals("opening")) {
            return resolveLabel(ctx, title);
        } else {
            return title;
        }
    }

    /**
     * Looks the label up as a string resource; a "vs-" prefix is replaced by the localized "vs".
     */
    public static String resolveLabel(Context ctx, String label) {
        String prefix = "";
        // Example: "vs-foo" becomes the localized "vs", a space, then the resolved "foo".
        // substring(3) drops exactly the three characters of "vs-".
        if (label.startsWith("vs-")) {
            prefix = ctx.getString(R.string.vs) + " ";
            label = label.substring(3);
        }
        // getIdentifier returns 0 when no string resource has this name, and then the raw label is
        // shown.
        int res = ctx.getResources().getIdentifier(label, "string", ctx.getPackageName());
        return prefix + (res != 0 ? ctx.getString(res) : label);
    }

    // ==================== Game displays ====================

    /** Game type names */
    public final static String[] typeNames = new String[]{"chess"};
    /**
     * Each holds one entry, the same length as typeNames.
     */
    public final static String[] typeKeys = new String[]{"chess"};
    public final static String[] typeSuffixes = new String[]{""};

    /**
     * A negative index gives null; an index past the end throws ArrayIndexOutOfBoundsException.
     */
    public static String typeNameAt(int index) {
        if (index < 0)
            return null;
        return typeNames[index];
    }

    /**
     * Game type long name in current locale.
     *
     * @param ctx   Android device context
     * @param galias game type alias
     * @return game type long name localized into current locale
     */
    public static String chessLongName(Context ctx, String galias) {
        // galias is not read, so every alias gets the chess long name.
        return ctx.getString(R.string.gtype_chess_long);
    }

    /**
     * Game type short name in current locale.
     *
     * @param ctx   Android device context
     * @param galias game type alias
     * @return game type short name localized into current locale
     */
    public static String chessShortName(Context ctx, String galias) {
        // galias is not read, so every alias gets the chess short name.
        return ctx.getString(R.string.gtype_chess_short);
    }

    /**
     * An unknown alias falls back to index 0 rather than -1, so the result is always a valid
     * typeNames index.
     */
    public static int typeIndexOf(String galias) {
        for (int i = 0; i < typeNames.length; ++i) {
            if (typeNames[i].equals(galias)) {
                return i;
            }
        }
        return 0;
    }

    // ==================== Report reasons ====================

    /**
     * Gets a localized string array of report reasons.
     *
     * @param ctx   Android device context
     * @return report reasons as a string array in current locale
     */
    public static String[] getReportReasons(Context ctx) {
        // The result keeps the order of reportReasonKeys, so reasons[i] matches keys[i].
        String[] keys = reportReasonKeys();
        List<String> list = new ArrayList<>();
        for (String key: keys) {
            // The resource name is "report_" plus the key; when no such resource exists, the
            // English key is shown instead.
            int res = ctx.getResources().getIdentifier("report_" + key, "string", ctx.getPackageName());
            list.add(res != 0 ? ctx.getString(res) : key);
        }
        String[] reasons = new String[list.size()];
        list.toArray(reasons);
        return reasons;
    }

    /**
     * Report reasons as an English key string array.
     *
     * @return reason keys
     */
    public static String[] reportReasonKeys() {
        // A new array is built on every call, so callers may modify it.
        return new String[]{"disconnect", "left", "sandbagger", "soft", "etc"};
    }

    /**
     * Convert to localized result string.
     *
     * @param context Android device context.
     * @param result raw result string
     * @return localized result string
     */
    public static String describeResult(Context context, String result) {
        if (result == null) {
            return "";
        }
        // Checked first, so a "SCORE:" result never reaches the suffix checks. The sign is dropped
        // and Float.toString adds ".0": "SCORE:-3" gives "3.0" and "SCORE:2.5" gives "2.5".
        Matcher m = Pattern.compile("^SCORE:([0-9\\.\\-]+)").matcher(result);
        if (m.find()) {
            float score = Float.parseFloat(m.group(1));
            return Float.toString(Math.abs(score));
        }
        // Pattern.matches must match the whole string, so the result has to end with ":RESIGN".
        if (Pattern.matches(".*:RESIGN", result)) {
            return context.getString(R.string.resign_s);
        }
        if (Pattern.matches(".*:TIMEUP", result)) {
            return context.getString(R.string.time_s);
        }
        if (Pattern.matches(".*:DISCONNECT", result)) {
            return context.getString(R.string.disconnect_s);
        }
        if (Pattern.matches(".*:TKO", result)) {
            return "TKO";
        }
        // An unrecognized result gives "", the same as null.
        return "";
    }

}
