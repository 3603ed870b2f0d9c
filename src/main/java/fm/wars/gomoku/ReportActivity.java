/*
 * Lets the user report an opponent from a game. Each start registers with the ReportManager
 * singleton, shows a spinner and asks for the user's report level; onLevel closes the screen with
 * an alert when that level is zero or less. onClickSubmit checks the chosen reason, asks for
 * confirmation and sends the report, after which onError shows the outcome and finishes. The
 * listener is removed in onStop.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fm.wars.chessquest.R;

public class ReportActivity extends SessionActivity
	implements ReportManager.ReportListener
{
    String gtype;
    String gameId;

    String opponentId;
    String opponentName;

    TextView opponentLabel;

    Spinner reasonSpinner;
    EditText detailEdit;
    TextView detailCountView;

    /**
     * These are parallel arrays indexed by spinner position: the spinner shows reasonLabels, and
     * the same index picks the code to send, so both must keep the same order.
     */
    String[] reasonCodes;
    String[] reasonLabels;

    /**
     * The spinner closes in either case; a positive level leaves the form open, while zero or less
     * shows the quota message and finishes.
     */
    @Override
    public void onLevel(int level) {
        progressDialog.dismiss();

        if (level <= 0) {
            GoUtils.showAlertAndFinish(this, R.string.app_name,
                                       getString(R.string.report_quota_zero));
        }
    }

    /**
     * The same callback carries both outcomes: a null message shows the success text and anything
     * else shows the error text. The screen closes when the alert is dismissed.
     */
    @Override
    public void onError(String message) {
        progressDialog.dismiss();

        GoUtils.showAlertAndFinish(this, R.string.app_name,
                                   getString(message != null ? R.string.report_error : R.string.report_received_ok));
    }

    public void onClickSubmit(View view) {
        int selpos = reasonSpinner.getSelectedItemPosition();

        Toast.makeText(this, reasonLabels[selpos], Toast.LENGTH_SHORT).show();

        final String reportKey = reasonCodes[selpos];

        // The "etc" and "soft" reasons need a detail text; whitespace alone counts as empty and
        // stops the submit with an alert.
        if ((reportKey.equals("etc") || reportKey.equals("soft")) &&
            detailEdit.getText().toString().trim().length() == 0) {
            GoUtils.showAlert(this, R.string.report_need_detail);
            return;
        }

		String msg = String.format(getString(R.string.report_confirm_format), 
                                   opponentName, reasonLabels[selpos]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(msg);
            // Only Yes sends the report, and the spinner stays until a ReportManager callback
            // dismisses it. The report time is saved as soon as the request is made, before any
            // reply.
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do the work
                        progressDialog.show();

                        // The detail text is read when Yes is pressed and is sent untrimmed.
                        ReportManager.getInstance().reportGame(session.userId, session.token,
                                                               opponentId, gtype, gameId, reportKey,
                                                               detailEdit.getText().toString());

                        UserSession.getInstance().saveLastReportTime();
                }
            });
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
		AlertDialog alert = builder.create();
            alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);

        Intent intent = getIntent();

        this.opponentId = intent.getStringExtra("opponentId");
        this.opponentName = intent.getStringExtra("opponentName");
        this.gtype = intent.getStringExtra("gtype");
        this.gameId = intent.getStringExtra("gameId");

        this.opponentLabel = findViewById(R.id.opponent_label);
        this.opponentLabel.setText(getString(R.string.reporting_format, this.opponentName));

        this.reasonSpinner = findViewById(R.id.reason_spinner);
        this.reasonCodes = GameText.reportReasonKeys();
        this.reasonLabels = GameText.getReportReasons(this);

        ArrayAdapter<String> adapter =new ArrayAdapter<String>(this,
                                                               android.R.layout.simple_spinner_dropdown_item,
                                                               this.reasonLabels);
        reasonSpinner.setAdapter(adapter);

        this.detailEdit = findViewById(R.id.detail_edit_view);
        this.detailCountView = findViewById(R.id.detail_count_view);

        // The counter shows 140 minus the text length, so 25 characters give 115; it changes only
        // after an edit.
        detailEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                     detailCountView.setText(Integer.toString(140 - s.length()));
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) { 
                }
            });

		// Built here because onStart, which follows onCreate, shows it at once.
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
    }

    /**
     * The listener is added before the request so the reply reaches onLevel; because this runs on
     * every start, the level is requested again whenever the screen returns.
     */
    @Override
    protected void onStart() {
        super.onStart();

       ReportManager.getInstance().addListener(this);

	    progressDialog.show();

        ReportManager.getInstance().reportUserAction(session.userId, session.token, gtype);
    }

    /**
     * Removing the listener stops callbacks while stopped, and dismissing leaves no dialog showing
     * for a stopped activity.
     */
    @Override
    protected void onStop() {
        ReportManager.getInstance().removeListener(this);

        if (progressDialog != null) 
            progressDialog.dismiss();

        super.onStop();
    }
}
