/*
 * Shows the about screen: a version label, terms and privacy links, a website link and a contact
 * button. Each tap logs an analytics event through the app tracker. The terms and privacy links
 * open HelpAppActivity with extras that pick the page and title. The contact button opens an email
 * draft that already holds device and account diagnostics. The class relies on BaseActivity:
 * setContentView calls the empty setupView, and getCurrentScreen supplies the name that
 * BaseActivity sends as a page view on each resume.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

public class AboutActivity extends BaseActivity
{
    /**
     * Screen name returned by getCurrentScreen, which BaseActivity.trackPageView sends as a page
     * view every time this screen resumes.
     */
    private final String GA_TAG = "About";

    private Context mContext = null;

    private Button mContactUsButton = null;

    private TextView mTvAppVersionView = null;
    private TextView mTvPrivacyView = null;
    private TextView mTvTermsView = null;
    private TextView mTvWebsiteView = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The title feature must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // BaseActivity.setContentView also calls setupView, which is empty here, so all view
        // wiring happens in the steps below.
        setContentView(R.layout.activity_about);
        // Kept for the anonymous click listeners below, where this refers to the listener rather
        // than the activity.
        mContext = this;

        Utils.getUserMetadata(mContext).toString();

        mTvAppVersionView = (TextView) findViewById(R.id.tv_about_app_version);
        // The null check lets a layout leave out this view without a crash; the terms, privacy and
        // website views are guarded the same way.
        if (mTvAppVersionView != null) {
            // Joins the label string and the version name string with one space between them.
            mTvAppVersionView.setText(mContext.getString(R.string.app_version) + " " + mContext.getString(R.string.my_version_name));
        }

        mTvTermsView = (TextView) findViewById(R.id.tv_about_terms);
        if (mTvTermsView != null) {
            // Html.fromHtml renders the markup in the string resource, so the link text can carry
            // styling.
            mTvTermsView.setText(Html.fromHtml(getResources().getString(R.string.tc_text)));
            mTvTermsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // CURRENT_SCREEN is the static value set by BaseActivity.onResume, so it holds
                    // "AboutActivity" while this screen is in front.
                    ReplyAll.getTracker().trackEvent(mContext,
                            GATracker.GAEvents.TC_CLICKED, BaseActivity.CURRENT_SCREEN);
                    Intent intent = new Intent(AboutActivity.this, HelpAppActivity.class);
                    // HelpAppActivity reads these extras: a page key, a header title and a
                    // noBottom flag.
                    intent.putExtra("webpage", "terms");
                    intent.putExtra("header_name", "Terms & Conditions");
                    intent.putExtra("noBottom", true);
                    startActivity(intent);
                }
            });
        }

        mTvPrivacyView = (TextView) findViewById(R.id.tv_about_privacy);
        if (mTvPrivacyView != null) {
            mTvPrivacyView.setText(Html.fromHtml(getResources().getString(R.string.pp_text)));
            mTvPrivacyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unlike the terms link, which logs TC_CLICKED, this logs ABOUT_ACTION with a
                    // label.
                    ReplyAll.getTracker().trackEvent(mContext,
                            GATracker.GAEvents.ABOUT_ACTION,
                            "Privacy_Policy");
                    Intent intent = new Intent(AboutActivity.this, HelpAppActivity.class);
                    intent.putExtra("webpage", "privacy");
                    intent.putExtra("header_name", "Privacy Policy");
                    intent.putExtra("noBottom", true);
                    startActivity(intent);
                }
            });
        }

        mTvWebsiteView = (TextView) findViewById(R.id.tv_about_website);
        if (mTvWebsiteView != null) {
            // The listener only records the tap and starts no activity.
            mTvWebsiteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ReplyAll.getTracker().trackEvent(mContext,
                            GATracker.GAEvents.ABOUT_ACTION,
                            "Website");
                }
            });
        }

        // Unlike the views above, this button has no null check, so the layout must contain
        // bt_contact_us.
        mContactUsButton = (Button) findViewById(R.id.bt_contact_us);
        mContactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ReplyAll.getTracker().trackEvent(mContext,
                        GATracker.GAEvents.ABOUT_ACTION,
                        "Contact_Us");
                // The body starts with prompt text followed by diagnostics: device id, stored
                // username and country code, Build fields, the API version string and the
                // registration timestamp.
                StringBuilder logBuilder = new StringBuilder("");
                logBuilder.append("\nFound a bug, have a feedback?");
                logBuilder.append("\nPls write to us.");
                logBuilder.append("\n\n\n\nHelp us to give you a better experience on Chatterly app!");
                logBuilder.append("\n\nDevice Id : " + Utils.getDeviceID(mContext));
                logBuilder.append("\nLogged User : " + SharedPrefrencesUtils.getStringSharedPreferences
                        (mContext, "account_username"));
                logBuilder.append("\nCountry Code : " + SharedPrefrencesUtils.getStringSharedPreferences
                        (mContext, "country_code"));
                logBuilder.append("\nMANUFACTURER : " + Build.MANUFACTURER);
                logBuilder.append("\nMODEL : " + Build.MODEL);
                logBuilder.append("\nFINGERPRINT : " + Build.FINGERPRINT);
                logBuilder.append("\nOS Version : " + Build.VERSION.RELEASE);
                logBuilder.append("\nCL App version : " + mContext.getString(R.string.my_api_version));
                logBuilder.append("\nRegister Timestamp : " + SharedPrefrencesUtils.getLongSharedPreferences
                        (mContext, "reg_timestamp"));
                logBuilder.append("\n");

                try {
                    // Subject and body are passed through Uri.encode so spaces, newlines and '&'
                    // in the diagnostics do not break the mailto query; ACTION_SENDTO with a
                    // mailto URI limits the handlers to email apps.
                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"
                            + "?subject=" + Uri.encode("Feedback/Query - CL app")
                            + "&body=" + Uri.encode(logBuilder.toString())));
                    startActivity(sendEmail);
                } catch (Exception ex) {
                    Toast.makeText(mContext, "Please configure your Email client", Toast
                            .LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public final void setupView() {
    }

    @Override
    public final String getCurrentScreen() {
        return GA_TAG;
    }
}
