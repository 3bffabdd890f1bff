/*
 * Runs the tour, with a ViewPager fed by TourFragmentAdapter, a CirclePageIndicator following it,
 * and one button that closes the screen. The Registration extra picks the mode. In registration
 * mode the button text depends on whether an account is already configured, and the pager moves to
 * its second page after three seconds if the user has not moved it. Leaving the screen by the
 * button, Back or pausing clears RegistrationActivity.sIsShowingTour in that mode.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.viewpagerindicator.CirclePageIndicator;
import com.zalrebex.viewpagerindicator.TourFragmentAdapter;

public class TourActivity extends FragmentActivity {

    /**
     * Its current value becomes the label of the tour events sent when the button is pressed; this
     * class only reads it.
     */
    public static int sMaxPage = 0;

    Context mContext = null;
    private CirclePageIndicator mCirclePageIndicator = null;
    private TourFragmentAdapter mTestFragmentAdapter = null;
    private ViewPager mViewPager = null;
    private Button mRegisterButton = null;
    private Handler mHandler = null;
    boolean mIsRegistration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903150);
        mContext = this;

        mTestFragmentAdapter = new TourFragmentAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTestFragmentAdapter);


        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mCirclePageIndicator.setViewPager(mViewPager);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("Registration")) {
                mIsRegistration = intent.getBooleanExtra("Registration", false);
            }
        }

        try {
            // Created on the thread running onCreate, so messages are handled there. It moves to
            // page 1 only while page 0 is still showing, so a user who already swiped is not
            // pulled back, and the indicator is told of the change.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mViewPager.getCurrentItem() == 0) {
                        mViewPager.setCurrentItem(1);
                        mTestFragmentAdapter.notifyDataSetChanged();
                        mCirclePageIndicator.onPageSelected(1);
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRegisterButton = (Button) findViewById(R.id.register_button);

        if (mIsRegistration) {
            if (SharedPrefrencesUtils.isAccountConfigured(mContext)) {
                mRegisterButton.setText(2131099820);
            } else {
                mRegisterButton.setText(2131099819);
            }

            try {
                // Only registration mode schedules the automatic advance, 3000 ms after creation.
                mHandler.sendEmptyMessageDelayed(0, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mRegisterButton.setText(2131099771);
        }

        mRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both modes track the press with sMaxPage as the label and then finish; only
                // registration mode also clears the shared flag.
                if (mIsRegistration) {
                    RegistrationActivity.sIsShowingTour = false;
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.TOUR_REGISTRATION, "" + sMaxPage);
                } else {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.TOUR_DONE_CLICKED, "" + sMaxPage);
                }

                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        ReplyAll.getTracker().trackPageView(mContext, "Tour");
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if (mIsRegistration) {
            RegistrationActivity.sIsShowingTour = false;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        // Clearing the flag in onPause as well covers leaving the tour by any route, not just the
        // button or Back.
        if (mIsRegistration) {
            RegistrationActivity.sIsShowingTour = false;
        }

        super.onPause();
    }
}
