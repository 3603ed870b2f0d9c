/*
 * ListActivity subclass adding no members or behavior.
 */
package fm.wars.gomoku;

import android.app.ListActivity;

public class PlainListActivity extends ListActivity {}
