/*
 * Shows a title, message and player name in a dialog without a title bar, with share and close
 * buttons. Sharing sends shareText as plain text through a system chooser.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import fm.wars.chessquest.R;

/**
 * Congratulates on a promotion or a landmark win, with a button that shares shareText.
 */
public class CongratsDialog extends Dialog {

  private final String message;
  private final String title;
  private final String playerName;
  private final String shareText;

  public CongratsDialog(Context context, String message, String title, String playerName, String shareText) {
    super(context);
    this.message = message;
    this.title = title;
    this.playerName = playerName;
    this.shareText = shareText;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView, so this call must
    // stay above it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_congrats);
    ((TextView) findViewById(R.id.congrats_title)).setText(title);
    ((TextView) findViewById(R.id.congrats_message)).setText(message);
    ((TextView) findViewById(R.id.congrats_name)).setText(playerName);

    findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Built from the dialog's context; the chooser lets the user pick a target app on every
        // press instead of using a default.
        ShareCompat.IntentBuilder shareBuilder = new ShareCompat.IntentBuilder(getContext());
        shareBuilder.setText(shareText);
        shareBuilder.setType("text/plain");
        getContext().startActivity(shareBuilder.createChooserIntent());
      }
    });
    findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only closes the dialog; nothing is saved or reported.
        dismiss();
      }
    });
  }
}
