/*
 * Shows a screen titled "Legal" whose getTerms handler opens HelpAppActivity with either the terms
 * or the privacy page, a matching header, and the bottom area turned off.
 */
package com.zalrebex.replyall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalrebex.replyall.R;

public class TermsConditionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(2130903149);
        ((TextView) findViewById(R.id.tv_title)).setText("Legal");
    }

    public void getTerms(View v) {
        // Each check compares the clicked view's id with a view in this layout, so a view matching
        // neither starts nothing; the two branches differ only in page key and header.
        if (v.getId() == findViewById(R.id.terms).getId()) {
            Intent i = new Intent(this, HelpAppActivity.class);
            i.putExtra("webpage", "terms");
            i.putExtra("header_name", "Terms Of Conditions");
            i.putExtra("noBottom", true);
            startActivity(i);
        }
        if (v.getId() == findViewById(R.id.privacy).getId()) {
            Intent i = new Intent(this, HelpAppActivity.class);
            i.putExtra("webpage", "privacy");
            i.putExtra("header_name", "Privacy Policies");
            i.putExtra("noBottom", true);
            startActivity(i);
        }
    }

    @Override
    public final void setupView() {
        // dummy
    }

    @Override
    public final String getCurrentScreen() {
        return null;
    }

}
