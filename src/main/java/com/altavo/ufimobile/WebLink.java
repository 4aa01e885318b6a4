/*
 * Opens the URL from the launching intent's "url" extra in a WebView with JavaScript enabled. When
 * the "addextra" flag is set, onCreate appends query parameters taken from preferences, the device
 * id, AppState's location and speed, and the language, each Base64-encoded. UrlOverrideClient
 * keeps followed links in the same WebView, AlertChromeClient turns page alerts into native
 * dialogs, and the Back key walks the page history before leaving. The activity starts the shared
 * GPS listener each time it becomes visible and stops it in onUserLeaveHint.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Locale;

public class WebLink extends Activity
{
	/**
	 * Replaced in onCreate by a tag built from the app-name string resource.
	 */
	private static String logTag = "ufimobile-WebLink";
	private Button mainButton;

	/**
	 * Static, so it refers to the page of the most recently created WebLink.
	 */
	static WebView webView;

	private static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT, Gravity.BOTTOM);

	private class UrlOverrideClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing links to another app.
			view.loadUrl(url);
			return true;
		}
	}

	// we need a class to override some web page javascript functions
	public class AlertChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			// The dialog cannot be cancelled, so the page's alert call waits until OK calls
			// result.confirm(); returning true tells the WebView the alert has been handled.
			new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			}).setCancelable(false).create().show();

			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		logTag = getResources().getString(R.string.log_app_name) + "-WebLink";
		Log.d(logTag, "WebLink start");
		setContentView(R.layout.webview);

		webView = (WebView) findViewById(R.id.webView);

		FrameLayout mContent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

		Bundle extras = getIntent().getExtras();
		// getExtras is used without a null check, so the activity has to be started with extras;
		// addextra reads false when it is absent.
		String target_url = extras.getString("url");
		SharedPreferences prefs = getSharedPreferences("uFollowit", 0);

		// yes we can test for extras and tailor if we want !
		boolean addextra = extras.getBoolean("addextra");
		Log.d(logTag, "url  " + target_url);

		mainButton = (Button) findViewById(R.id.MainButton);
		mainButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WebLink.this, ufimobile.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		if (addextra) {
			String deviceid = "";
			String lat = "";
			String lng = "";
			try {
				// Only a NullPointerException is handled here; in that case deviceid keeps its
				// initial value.
				deviceid = AppState.getDeviceImei();
			} catch (NullPointerException e) {
				Log.e(logTag, "failed to get imei  ");
			}
			try {
				// see if we can get current location
				Location loc = AppState.getBestLocation();
				lat = Double.toString(loc.getLatitude());
				lng = Double.toString(loc.getLongitude());
			} catch (Exception e) {
			}

			String sendUrl = "";
			sendUrl += target_url + "?";
			// Each value is Base64-encoded with NO_WRAP so no line breaks enter the URL; for
			// example, the language "en" is sent as Language=ZW4=.
			sendUrl += "client=" + Base64.encodeToString(prefs.getString("client_id", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&id=" + Base64.encodeToString(deviceid.getBytes(), Base64.NO_WRAP);
			try {
				sendUrl += "&lat=" + Base64.encodeToString(lat.getBytes(), Base64.NO_WRAP);
				sendUrl += "&lng=" + Base64.encodeToString(lng.getBytes(), Base64.NO_WRAP);
			} catch (Exception e) {
			}
			sendUrl += "&app1=" + Base64.encodeToString(prefs.getString("appfield1", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app2=" + Base64.encodeToString(prefs.getString("appfield2", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app3=" + Base64.encodeToString(prefs.getString("appfield3", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app4=" + Base64.encodeToString(prefs.getString("appfield4", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app5=" + Base64.encodeToString(prefs.getString("appfield5", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app6=" + Base64.encodeToString(prefs.getString("appfield6", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app7=" + Base64.encodeToString(prefs.getString("appfield7", "").getBytes(), Base64.NO_WRAP);
			sendUrl += "&app8=" + Base64.encodeToString(prefs.getString("appfield8", "").getBytes(), Base64.NO_WRAP);
			// Speed is read once, when the page opens, and is not updated while browsing.
			sendUrl += "&spd=" + Base64.encodeToString(Double.toString(AppState.currentSpeed).getBytes(), Base64.NO_WRAP);
			sendUrl += "&Language=" + Base64.encodeToString(Locale.getDefault().getLanguage().getBytes(), Base64.NO_WRAP);

			target_url = sendUrl;

		}

		Log.d(logTag, "target_url = " + target_url);
		// Set up special javascript handlers
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setGeolocationEnabled(true);

		// Allow Pinch to Zoom
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// A wide viewport with overview mode shows the page scaled to the screen width when it
		// loads.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		webView.setWebChromeClient(new AlertChromeClient());
		webView.setWebViewClient(new UrlOverrideClient());

		webView.loadUrl(target_url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retValue = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back first steps through the WebView history; only at the first page does it fall
			// through to the activity's default back handling.
			if (webView.canGoBack())
				webView.goBack();
			else
				retValue = super.onKeyDown(keyCode, event);
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs each time the activity becomes visible; the matching stop is in onUserLeaveHint.
		AppState.startGpsListener();

		// When moving without an accepted warning, this only logs; no dialog is shown.
		if (AppState.moving && !AppState.movingWarningAccepted)
		{
			Log.d(logTag, " do " + AppState.moving);
		}

	}

	@Override
	public void onUserLeaveHint()
	{
		// Called when the user chooses to leave, for example with Home, but not when another
		// activity comes to the front on its own, such as an incoming call, so the listener keeps
		// running in that case.
		super.onUserLeaveHint();
		Log.d(logTag, " onUserLeaveHint ");
		AppState.stopGpsListener();
	}

}
