/*
 * Shows the terms or privacy web page, chosen by the "webpage" extra, in a WebView under a header
 * taken from "header_name". A progress indicator starts in onCreate and ends when the WebView
 * reports a finished page. Unless "noBottom" is set, the help area at the bottom leads to the home
 * screen's tab 3 and closes this screen.
 */
package com.zalrebex.replyall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.replyall.R;

public class HelpAppActivity extends BaseActivity implements View.OnClickListener {

	private final String GA_TAG = "TermsAndConditions";

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}
	
	private String mWebPage;
	private WebView mWebView = null;
	private TextView mTvHeaderView = null;
	private TextView mTvHelpView = null;
	private ImageView mIvFirstTimeTourView = null;
	private RelativeLayout mRlHelpLayout = null;
	private String mHeaderName = "";
	/**
	 * When true, the tour image and help text are hidden and no click listeners are attached.
	 */
	private boolean mNoBottom = false;
	
	@Override
	public final void setupView() {
		mWebView = (WebView) findViewById(R.id.wv_web_branche);
		mIvFirstTimeTourView = (ImageView) findViewById(R.id.iv_first_time_tour);
		mTvHeaderView = (TextView) findViewById(R.id.upper_bar_tv);
		mTvHelpView = (TextView) findViewById(R.id.tv_help);
		mRlHelpLayout = (RelativeLayout) findViewById(R.id.rl_help_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_view);
		
		Intent i = getIntent();
		if (i != null) {
			mWebPage = i.getStringExtra("webpage");
			mHeaderName = i.getStringExtra("header_name");
			mNoBottom = i.getBooleanExtra("noBottom", false);
		}
		if (mWebView != null) {
			
			// Only "terms" and "privacy" load a page; for any other value the WebView is still
			// configured but loads nothing.
			if (mWebPage.equals("terms")) {
				mWebView.loadUrl("http://service.example/terms?ua_ignore=true");
			} else if (mWebPage.equals("privacy")) {
				mWebView.loadUrl("http://service.example/privacy?ua_ignore=true");
			}
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setWebViewClient(new WebViewClient() {

				// Loading the URL here and returning true keeps each followed link inside this
				// WebView.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			
				public void onPageFinished(WebView view, String url) {
					endProgress();
					super.onPageFinished(view, url);
				}
			});
		}
		
		// Started after the client is set, so onPageFinished can end it.
		startProgress();
		if (mTvHeaderView != null) {
			mTvHeaderView.setText(mHeaderName);
		}
		try {
			//hide and show bottom navigation bar based on boolean property
			if (mNoBottom) {
				mIvFirstTimeTourView.setVisibility(View.GONE);
				mTvHelpView.setVisibility(View.GONE);
			} else {
				mRlHelpLayout.setOnClickListener(this);
				mIvFirstTimeTourView.setOnClickListener(this);
				mTvHelpView.setOnClickListener(this);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in setting values: ", ex);
		}
	}
	//on click listener defined
	public void onClick(View view) {
		try {
			// All three help views lead to the same place. HomeTabActivity gets tab index 3, and
			// CLEAR_TOP closes any activities above an existing instance before this screen
			// finishes.
			if (view.getId() == mRlHelpLayout.getId() || view.getId() == mIvFirstTimeTourView.getId() || view.getId() == mTvHelpView.getId()) {
				Intent i = new Intent(HelpAppActivity.this, HomeTabActivity.class);
				i.putExtra("active_tab", 3);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error on onClick: ", ex);
		}
	}

}
