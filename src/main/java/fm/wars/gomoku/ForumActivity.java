/*
 * Hosts a forum page in a WebView next to an ad banner, passing the signed-in user's id and token
 * as URL query parameters. Page file inputs open a system chooser for images, and onActivityResult
 * hands the picked Uri back to the page through the stored ValueCallback. At startup it also reads
 * Uris listed in the MyINI preferences, and onDestroy asks the content resolver to delete each of
 * them.
 */
package fm.wars.gomoku;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import fm.wars.chessquest.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ForumActivity extends AppCompatActivity {
	WebView webView;
	AdView adView;

	/**
	 * Set by onShowFileChooser and answered once in onActivityResult; a still-pending one is
	 * answered with null before a new chooser replaces it.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	private String pendingImagePath;

	private ArrayList<Uri> savedUris = new ArrayList<Uri>();

	private void loadForumUrl(String url) {
		WebSettings webSettings;
		webView = findViewById ( R.id.webview );
		webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {

			// ファイルチューザー表示時に呼び出される
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
				ForumActivity.this.requestPermission(ForumActivity.this, permission, 1000);

				//画像選択intentの作成
				if(ForumActivity.this.filePathCallback != null) {
					// Answering the older callback with null releases the page's earlier file
					// input before this one takes over.
					ForumActivity.this.filePathCallback.onReceiveValue(null);
				}
				ForumActivity.this.filePathCallback = filePathCallback;
				ForumActivity.this.pendingImagePath = null;
				Intent i = new Intent( Intent.ACTION_GET_CONTENT );
				i.addCategory( Intent.CATEGORY_OPENABLE );
				i.setType( "image/*" );

				//ファイルチューザーの表示
				Intent chooserIntent = new Intent( Intent.ACTION_CHOOSER );
				chooserIntent.putExtra( Intent.EXTRA_INTENT, i );
				chooserIntent.putExtra( Intent.EXTRA_TITLE, "選択" );
				// Request code 1 is what onActivityResult checks to route the chooser's result
				// back to filePathCallback.
				startActivityForResult( chooserIntent, 1 );
				// Returning true tells the WebView that the result will be delivered later through
				// filePathCallback.
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		webView.loadUrl(url);

	}

	private void loadAd() {
		adView = findViewById(R.id.adView);
		ViewGroup.LayoutParams params = adView.getLayoutParams();
		// The height is fixed to the standard banner height in pixels for this screen before any
		// ad loads, and the request is made only when AdManager allows ads.
		params.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
		adView.setLayoutParams(params);
		AdManager adManager = new AdManager(this);
		if (adManager.isAdsEnabled()) {
			adView.loadAd(adManager.buildAdRequest());
		}
	}

	// パーミッションの許可を促すダイアログを表示する
	public boolean requestPermission( Activity activity, String permission, int requestCode ) {
		// Returns true only when the permission is already granted. False means a request was
		// started and its result arrives later under requestCode.
		if( ContextCompat.checkSelfPermission( activity, permission ) != PackageManager.PERMISSION_GRANTED ) {
			ActivityCompat.requestPermissions( activity, new String[] { permission }, requestCode );
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		// Other request codes, or a result with no waiting callback, go to the default handling.
		if( requestCode != 1 || filePathCallback == null ) {
			super.onActivityResult( requestCode, resultCode, intent );
			return;
		}

		// results stays null on cancel or when no Uri can be found, which tells the page that no
		// file was chosen.
		Uri[] results = null;
		if( resultCode == Activity.RESULT_OK ) {
			if( intent == null ) {

				if (pendingImagePath != null ) {
					results = new Uri[]{ Uri.parse(pendingImagePath) };
				}

			} else {
				// The chosen content Uri normally comes from the intent's data string;
				// pendingImagePath is used only when that is missing.
				if( intent.getDataString() != null ) {
					results = new Uri[]{Uri.parse(intent.getDataString())};

				} else {

					if (pendingImagePath != null ) {
						results = new Uri[]{ Uri.parse(pendingImagePath) };
					}
				}
			}
		}
		// Clearing the callback after answering keeps a later result from reaching an input that
		// has already been answered.
		filePathCallback.onReceiveValue(results);
		filePathCallback = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);

		Intent intent = getIntent();
		int test = intent.getIntExtra("test", 0);
		String userId = "";
		String token = "";
		// The test extra picks the credentials: 1 leaves both empty, 2 uses fixed values, and any
		// other value uses the session when logged in and stays empty otherwise.
		switch(test) {
			case 1:
				userId = "";
				token = "";
				break;
			case 2:
				userId = "520";
				token = "YOUR_FORUM_TOKEN";
				break;
			default:
				if(UserSession.getInstance().isLoggedIn()){
					userId = UserSession.getInstance().userId;
					token = UserSession.getInstance().token;
				}
				break;
		}
        // The format fills base address, forum name, user id, token, the locale string resource
        // and os, in that order, inserting the values as given.
        String url = String.format(
            "%s/#/forums/%s/threads?userId=%s&token=%s&locale=%s&os=%s",
            "https://community.example",
            "chess",
            userId,
            token,
            getString(R.string.locale),
            "android"
        );
		this.loadForumUrl(url);
		this.loadAd();
		SharedPreferences pref = getSharedPreferences("MyINI", Context.MODE_PRIVATE);

		// Entries are stored as count plus keys uri0 to uri(count-1); each parsed Uri is added to
		// savedUris, and a failing entry is skipped after its stack trace is printed.
		int count = pref.getInt("count", 0);
		Uri uri;
		String suri;

		for (int i = 0; i < count; i++) {
			try {
				suri = pref.getString("uri" + i, "");
				uri = Uri.parse(suri);
				savedUris.add(uri);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Each saved Uri is passed to the content resolver for deletion; failures are ignored so
		// the remaining deletions still run before super.onDestroy.
		Iterator<Uri> itr = savedUris.iterator();
		while(itr.hasNext()){
			Uri u = itr.next();
			try {
				getContentResolver().delete(u,null,null);
			} catch(Exception e) {

			}
		}
		super.onDestroy();
	}

}
