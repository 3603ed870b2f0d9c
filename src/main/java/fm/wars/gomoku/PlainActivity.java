/*
 * Activity subclass adding no members or behavior.
 */
package fm.wars.gomoku;

import android.app.Activity;

public class PlainActivity extends Activity {}
