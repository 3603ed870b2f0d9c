/*
 * Static helpers shared by the screens. They show confirmation dialogs, alert dialogs and toasts,
 * and they turn ranks, ratings, time controls, tournament phrases and win counts into display
 * strings. Dialog and toast helpers build Android views on the spot from the given Context, while
 * the formatters read resource strings through it. Two pieces of static state live here: the last
 * disconnect toast and a lazily created WiFi lock.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import fm.wars.chessquest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoUtils {

    /**
     * Created by the first setWifiLockHeld call and reused afterwards; it is reference counted, so
     * acquires and releases must pair up.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Shows a three-button confirmation unless the user earlier chose never to be asked about
     * question; returns true when the dialog is shown and false when it was suppressed.
     * ignorePreference forces the dialog even after that choice. The positive button runs the
     * caller's listener, the neutral button only closes, and the negative button stores the never
     * flag. The dialog is not cancelable, so back or outside taps cannot close it without one of
     * these buttons.
     */
    public static boolean showConfirmDialog(Context context,
                                            String question,
                                            String title,
                                            String message,
                                            String positiveText,
                                            String dontAskMeAgainText,
                                            String neutralText,
                                            DialogInterface.OnClickListener positiveOnClickListener,
                                            boolean ignorePreference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // There is one flag per question string in the default shared preferences; two screens
        // passing identical question text share the same flag.
        final String key = "never:" + question;
        if (!pref.getBoolean(key, false) || ignorePreference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, positiveOnClickListener);
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dont save preferences.
                }
            });
            builder.setNegativeButton(dontAskMeAgainText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(key, true);
                    // commit writes synchronously, so the flag is stored before any later call
                    // checks it.
                    editor.commit();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.setCancelable(false);
            dlg.show();
            return true;
        } else {
            //user clicked 'Never ask me again'
            return false;
        }
    }

    /**
     * Behaves like the nine-argument form with ignorePreference false, so a stored never flag
     * suppresses the dialog.
     */
    public static boolean showConfirmDialog(Context context,
                                            String question,
                                            String title,
                                            String message,
                                            String positiveText,
                                            String dontAskMeAgainText,
                                            String neutralText,
                                            DialogInterface.OnClickListener positiveOnClickListener) {
        return showConfirmDialog(context,
                question,
                title,
                message,
                positiveText,
                dontAskMeAgainText,
                neutralText,
                positiveOnClickListener,
                false);
    }


    /**
     * Titled with the app name; the OK button only closes the dialog.
     */
    public static void showAlert(Context context, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(messageId);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // when the dialog is closed
            }
        });
        builder.create();
        builder.show();
    }

    public static void showAlertWithTitle(Context context, int titleId, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        // A titleId of 0 means no title is set; showAlertAndFinish uses the same convention.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // when the dialog is closed
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The given activity finishes when OK is pressed, so this message is the last thing shown on
     * that screen.
     */
    public static void showAlertAndFinish(final Activity activity, int titleId, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // when the dialog is closed
                activity.finish();
            }
        });
        builder.create();
        builder.show();
    }

    private static Toast toast;
    /**
     * Only the latest disconnect toast is kept, and the previous one is cancelled so repeated
     * disconnects do not queue up toasts.
     */
    public static void showDisconnectedToast(Context context) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, R.string.disconnected, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Unlike the disconnect toast, each call creates an independent toast, so several can queue.
     */
    public static void showReconnectedToast(Context context) {
        Toast toast = Toast.makeText(context, R.string.reconnected, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Accepts 2 to 8 ASCII letters or digits: "ab12" passes, while "a" and "user_1" fail. A null
     * name throws.
     */
    public static Boolean isValidName(String name) {
        if (!name.matches("[0-9a-zA-Z]+")) return false;
        if (name.length() < 2 || 8 < name.length()) return false;
        return true;
    }

    /**
     * Maps the colour names that ratingToColor produces to hex; "gray" and any unknown name fall
     * through to "#999999".
     */
    public static String getColorHex(String rankColor) {
        if (rankColor.equals("red")) return "#EE0000";
        if (rankColor.equals("yellow")) return "#CCAA00";
        if (rankColor.equals("blue")) return "#6666FF";
        if (rankColor.equals("green")) return "#00A900";
        return "#999999";
    }

    /**
     * Uses the same palette as getColorHex, given as ARGB ints with full alpha for Android colour
     * setters.
     */
    public static int getColorInt(String rankColor) {
        if (rankColor.equals("red")) return 0xFFEE0000;
        if (rankColor.equals("yellow")) return 0xFFCCAA00;
        if (rankColor.equals("blue")) return 0xFF6666FF;
        if (rankColor.equals("green")) return 0xFF00A900;
        return 0xFF999999;
    }


    /**
     * Negative values are kyu ranks: -3 gives KyuStr with 3. Values 0 to 9 select named dan
     * strings, with 0 as the first dan. Above 9 the shown number is one higher: 10 gives DanStr
     * with 11.
     */
    public static String getDanString(Context context, int dan, boolean shortForm) {
        if (dan < 0) {
            if (shortForm) {
                return context.getString(R.string.KyuStrShort, -dan);
            } else {
                return context.getString(R.string.KyuStr, -dan);
            }
        }
        switch (dan) {
            case 0: return context.getString(shortForm ? R.string.ShodanStrShort : R.string.ShodanStr);
            case 1: return context.getString(shortForm ? R.string.NidanStrShort : R.string.NidanStr);
            case 2: return context.getString(shortForm ? R.string.SandanStrShort : R.string.SandanStr);
            case 3: return context.getString(shortForm ? R.string.YodanStrShort : R.string.YodanStr);
            case 4: return context.getString(shortForm ? R.string.GodanStrShort : R.string.GodanStr);
            case 5: return context.getString(shortForm ? R.string.RokudanStrShort : R.string.RokudanStr);
            case 6: return context.getString(shortForm ? R.string.NanadanStrShort : R.string.NanadanStr);
            case 7: return context.getString(shortForm ? R.string.HachidanStrShort : R.string.HachidanStr);
            case 8: return context.getString(shortForm ? R.string.KudanStrShort : R.string.KudanStr);
            case 9: return context.getString(shortForm ? R.string.JuudanStrShort : R.string.JuudanStr);
        }
        if (shortForm) {
            return context.getString(R.string.DanStrShort, dan + 1);
        } else {
            return context.getString(R.string.DanStr, dan + 1);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives "1:02:05". Hours are neither
     * padded nor capped, so 90000 gives "25:00:00".
     */
    public static String formatTime(long seconds) {
        long rest = seconds;

        long h = rest / (60 * 60);
        rest -= h * (60 * 60);

        long m = rest / 60;
        rest -= m * 60;

        long s = rest;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
    }

    public static Spanned fromHtmlCompat(String text) {
        // Uses the flagged fromHtml on API N and later; older platforms only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(text);
        }
    }

    /**
     * Returns wall-clock milliseconds, so the value jumps if the device clock is changed.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Unknown names give "", and "shogi" and "reversi" share the same label.
     */
    public static String getTimeControlName(Context context, String timeControl) {
        if (timeControl.equals("shogi2")) {
            return context.getString(R.string._2m);
        } else if (timeControl.equals("shogi")) {
            return context.getString(R.string._5m);
        } else if (timeControl.equals("shogi10")) {
            return context.getString(R.string._10m);
        } else if (timeControl.equals("go9")) {
            return context.getString(R.string._9x9);
        } else if (timeControl.equals("go13")) {
            return context.getString(R.string._13x13);
        } else if (timeControl.equals("go19")) {
            return context.getString(R.string._19x19);
        } else if (timeControl.equals("reversi")) {
            return context.getString(R.string._5m);
        } else if (timeControl.equals("reversi1")) {
            return context.getString(R.string._1m);
        } else {
            return "";
        }
    }

    /**
     * Thresholds are inclusive lower bounds: 1650 gives "blue", which getColorHex maps to
     * "#6666FF", and 1199 gives "gray".
     */
    public static String ratingToColor(float rating){
        // very similar to getColorHex but will not encode in hex code; will not have # sign.
        if (rating >= 2000) {
            return "red";
        } else if (rating >= 1700) {
            return "yellow";
        } else if (rating >= 1500) {
            return "blue";
        } else if (rating >= 1200) {
            return "green";
        } else {
            return "gray";
        }
    }

    /**
     * If no WifiManager is available the call does nothing, and a later call tries again to create
     * the lock.
     */
    public static void setWifiLockHeld(Context context, boolean held) {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "goquest");
                wifiLock.setReferenceCounted(true);
            }
        }

        if (wifiLock != null) {
            if (held) {
                wifiLock.acquire();
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * basicTime is in seconds and shown in whole minutes, truncated; increment and byoyomi are
     * shown as seconds. For example, 600, 5 and 0 give min_format with 10, then "+" and sec_format
     * with 5.
     */
    public static String formatTimeControl(Context context, int basicTime, int increment, int byoyomi) {
        String desc = "";

        if (basicTime > 0) {
            desc = String.format(context.getString(R.string.min_format), basicTime / 60);
        }
        if (increment > 0) {
            // With basicTime 0, desc is still empty here, so the result starts with "+".
            desc = String.format("%s+%s", desc, String.format(context.getString(R.string.sec_format), increment));
        }
        if (byoyomi > 0) {
            String s = String.format(context.getString(R.string.sec_format), byoyomi);
            // "/" is added before byoyomi only when something precedes it; all three values zero
            // give "".
            if (desc.length() > 0) {
                desc += "/";
            }
            desc += s;
        }
        return desc;
    }

    public static String formatOfficialTournament(Context context, String phrase) {
        // Only a phrase starting with ":official_" followed by digits is rewritten to the short
        // tournament format with that number; other phrases are returned unchanged. Digits beyond
        // int range make parseInt throw.
        Pattern p = Pattern.compile("^:official_([0-9]+)");
        Matcher m = p.matcher(phrase);
        if (m.find()) {
            phrase = String.format(context.getString(R.string.official_tournament_short_format), Integer.parseInt(m.group(1)));
        }
        return phrase;
    }

    /**
     * Any non-null phrase other than "freefree", including the empty string, yields the friend
     * mark; GameSummary.makeLengthString checks for an empty phrase before calling.
     */
    public static String getFriendMarkText(Context context, String phrase) {
        if (phrase == null) {
            return "";
        }

        if (phrase.equals("freefree")) {
            return context.getString(R.string.nonRated_s);
        }
        return context.getString(R.string.friend_mark);
    }

    /**
     * Unlike getFriendMarkText, an empty phrase gives "", and any other phrase is inserted into
     * friend_match_format.
     */
    public static String getFriendMatchText(Context context, String phrase) {
        if (phrase == null || phrase.equals("")) {
            return "";
        }

        if (phrase.equals("freefree")) {
            return context.getString(R.string.nonRated);
        }
        return context.getString(R.string.friend_match_format, phrase);
    }


    /**
     * For example, ranking 12 with dan 0 gives "12(", then ShodanStrShort, then ")".
     */
    public static String formatRank(Context context, int ranking, int dan) {
        return ranking + "(" + getDanString(context, dan, true) + ")";
    }

    /**
     * Rating and highest are truncated to ints, and a positive stddev marks the rating as
     * uncertain: 1523.7, 50 and 1600.9 give "1523(?) (", then the highest label, then ":1600)".
     */
    public static String formatRating(Context context, float rating, float stddev, float highest) {
        String highestText = context.getString(R.string.highest) + ":" + (int) highest;
        return (int)rating + (stddev > 0 ? unknownMark() : "") + " (" + highestText + ")";
    }

    public static String unknownMark() {
        return "(?)";
    }

    public static String unknownValue() {
        return "???";
    }

    /**
     * value has package access, so code outside this package sees only name.
     */
    public static class RankEntry {
        public String name;
        int value;
    }


    /**
     * Each entry must be "name/value"; a missing slash or a non-numeric value throws. A null array
     * returns an empty list.
     */
    public static List<RankEntry> sortedRankings(String[] rankFlat) {
        List<RankEntry> rankings = new ArrayList<RankEntry>();
        if (rankFlat != null) {
            for (String data : rankFlat) {
                String[] two = data.split("/");
                String name = two[0];
                int value = Integer.parseInt(two[1]);

                RankEntry e = new RankEntry();
                e.name = name;
                e.value = value;
                rankings.add(e);
            }

            // highest value first
            class ScoreComparator implements Comparator<RankEntry> {
                @Override
                public int compare(RankEntry rankEntry, RankEntry rankEntry2) {
                    return Integer.compare(rankEntry2.value, rankEntry.value);
                }
            }
            // Collections.sort is stable, so entries with equal values keep their input order.
            Collections.sort(rankings, new ScoreComparator());
        }
        return rankings;
    }

    /**
     * Computes thousandths with a draw counted as half, truncated: 3 wins, 2 losses and 1 draw
     * give (3000+500)/6 = 583, shown as ".583". No games gives ".000". Only wins gives "1.000",
     * the only result with a leading digit.
     */
    public static String formatWinRate(int win, int lose, int draw) {
        int gameCount = win + draw + lose;
        if (gameCount == 0) return ".000";
        if (draw + lose == 0) return "1.000";
        int rate = (win * 1000 + draw * 500) / gameCount;
        return String.format(Locale.ENGLISH, ".%03d", rate);
    }

}
