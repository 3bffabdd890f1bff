/*
 * Base for app screens that ties analytics, contact-sync broadcasts, notification clearing,
 * background detection and UI-thread dialogs to the activity lifecycle. onStart opens GA and
 * Flurry sessions and sets the Mixpanel identity; onStop ends them and onDestroy flushes Mixpanel.
 * onResume counts the screen as visible, sends a page view, registers sync receivers, clears
 * notifications and starts ConnectionManagementService. onPause reverses the count and the
 * receivers, then checks two seconds later whether to stop that service. The static state is
 * shared by every subclass.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.replyall.AnalyticsReferralReceiver;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.NotifManager;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.service.ConnectionManagementService;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity {
    /**
     * Simple name of the runtime subclass, used as the breadcrumb, the log tag and the label of
     * the sync-start event.
     */
    public final String TAG = this.getClass().getSimpleName();

	/**
	 * Set to the resumed class name in onResume, but only when no image is being picked, and set
	 * to null in onPause; checkIfBackgrounded treats null as no screen in front.
	 */
	public static String CURRENT_SCREEN = null;

	//number of activities aka screens visible at the moment (used to determine background)
	private static int mForeGroundedActivities = 0;

	/* Flag to indicate if we are picking a photo. */
	public static boolean sIsSelectingImage = false;

	/**
	 * Assigned in onCreate; onStart and onResume read it, so they rely on onCreate having run
	 * first.
	 */
	protected Context mContext = null;

	/**
	 * Static and shared by all screens; each onStart replaces it with the instance returned by
	 * MixpanelAPI.getInstance.
	 */
	public static MixpanelAPI mMixpanel = null;

	/**
	 * 0 means no sync toast has been shown for the current sync. A sync-start broadcast resets it
	 * to 0, and the first sync-complete broadcast shows the toast and raises it to 1, so repeated
	 * complete broadcasts show only one toast.
	 */
	private int mShowContactSyncToast = 0;

	/**
	 * Stops a second PROGRESS_START from stacking another dialog; PROGRESS_END clears it.
	 */
	protected boolean mProgressIsVisible = false;

	/**
	 * Holds the progress dialog created by mGenericHandler, so PROGRESS_END can dismiss it.
	 */
	private CustomDialogs mDialogs = null;

	protected CustomDialogs mCustomDialogs = null;

	/**
	 * Created with the activity on the main thread, so checkBackgroundTask runs on that thread.
	 */
	private final Handler mTimingHandler = new Handler();

	/**
	 * Lets onPause skip unregistering when onResume registered nothing.
	 */
	private boolean mReceiversRegistered = false;

	private BroadcastReceiver mStopBroadCastReceiver = null;
	private BroadcastReceiver mStartBroadCastReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Recorded before super.onCreate, so a crash report raised during creation already names
		// this screen.
		Crittercism.leaveBreadcrumb(TAG);
		EasyTracker.getTracker().setContext(this);

		super.onCreate(savedInstanceState);

        mContext = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starting GA session
		EasyTracker.getTracker().trackActivityStart(this);
		// Starting Flurry session
		String phone = SharedPrefrencesUtils.getStringSharedPreferences
                (mContext, "phone");

		// The campaign id stored by the referral receiver; an empty value is not sent to Mixpanel.
		String campaignId = AnalyticsReferralReceiver.getCampaignId(getApplicationContext());

		// Flurry is set not to report location and not to write logs, except at error level.
		FlurryAgent.setReportLocation(false);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogEvents(false);
		FlurryAgent.setLogLevel(android.util.Log.ERROR);
        // The phone number from preferences is the user id for both Flurry and Mixpanel.
        FlurryAgent.setUserId(phone);

        FlurryAgent.setVersionName(getString(R.string.my_api_version));
        // A session starts on every onStart and ends in onStop, so each session covers one visible
        // period.
        FlurryAgent.onStartSession(this, getString(R.string.flurryKey));

		// Mixpanel tracking (project token from resources)
		mMixpanel = MixpanelAPI.getInstance(mContext, mContext.getString(2131099693));
		try {
			// Only present values are added. If there is no campaign and no phone, props stays
			// empty and no super properties are registered.
			JSONObject props = new JSONObject();
			if (!TextUtils.isEmpty(campaignId)) {
				props.put("campaignId", campaignId);
			}
			if (phone != null && phone != "" && phone.length() > 0) {
                //send user identity
				mMixpanel.identify(phone);
				props.put("userPhone", phone);
			}
            if (props.length() > 0) {
                //send super properties
                mMixpanel.registerSuperProperties(props);
            }
		} catch (JSONException err) {
			// Any JSONException is printed and onStart carries on, so analytics setup never stops
			// the screen from starting.
			err.printStackTrace();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the superclass result unchanged; the override only adds the GA tracking call.
		Object retainObj = super.onRetainNonConfigurationInstance();
		// Tracking retain non configuration instance
		EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
		return retainObj;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping GA session
		EasyTracker.getTracker().trackActivityStop(this);
		// Stopping flurry session
        FlurryAgent.onEndSession(this);

	}

    @Override
    protected void onDestroy() {
        // flush the mixpanel buffer
        if (mMixpanel != null) {
            // Sends buffered Mixpanel events before the activity is destroyed.
            mMixpanel.flush();
        }
        // mMixpanel is static and assigned in onStart, so it is still null if onStart has not run
        // in the process.
        super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The matching decrement happens in onPause. When moving from screen A to screen B, A
		// pauses before B resumes, so the count goes 1, 0, 1; this dip is why the background check
		// waits two seconds.
		++mForeGroundedActivities;
        //send an event namely, PageView in GA
        trackPageView();
        // The message service is started again on every resume.
        MessageService.start(mContext);

        // New receivers are created and registered on each resume and removed in onPause, so they
        // react only while this screen is in front.
        mStopBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the current time in milliseconds as a decimal string.
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                        "contacts_last_sync",
                        "" + System.currentTimeMillis());
                ReplyAll.getTracker().trackEvent(mContext,
                        GATracker.GAEvents.CONTACT_SYNC_COMPLETED,
                        "success");
                if (mShowContactSyncToast == 0) {
                    Utils.showToastLong(context, context.getString(R.string.contacts_synced), true);
                    mShowContactSyncToast++;
                }
            }
        };
        mStartBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReplyAll.getTracker().trackEvent(mContext,
                        GATracker.GAEvents.CONTACT_SYNC_STARTED,
                        TAG);
                mShowContactSyncToast = 0;
            }
        };
        // These action strings must match the ones the contact sync code broadcasts.
        registerReceiver(mStartBroadCastReceiver, new IntentFilter("com.zalrebex.contacts.events.sync_start"));
        registerReceiver(mStopBroadCastReceiver, new IntentFilter("com.zalrebex.contacts.events.sync_complete"));
        mReceiversRegistered = true;

        // When the app returns from an image picker, notifications are left alone and the service
        // is not restarted.
        if (!sIsSelectingImage) {
            //When activity is resumed, and you know you display all unread conversations on screen,
            //set the unread notif counts to zero
            NotifManager.setUnreadNotifCount(mContext, "notif_private_count", 0);
            // The other unread counters are reset along with the private one.
            NotifManager.setUnreadNotifCount(mContext, "102", 0);
            NotifManager.setUnreadNotifCount(mContext, "100", 0);
            NotifManager.setUnreadNotifCount(mContext, "101", 0);
            // Set only in this branch, so after returning from a picker CURRENT_SCREEN stays null
            // until a normal resume.
            CURRENT_SCREEN = getClass().getSimpleName();
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context
                    .NOTIFICATION_SERVICE);

            // clear notifications
            nm.cancel(1002);
            // Clears the app's posted notifications by id, along with 1002 above.
            nm.cancel(1003);
            nm.cancel(1004);
            nm.cancel(1005);

            Intent intent = new Intent(this, ConnectionManagementService.class);
            // Started on every resume; starting a service that is already running delivers a new
            // start request to it rather than creating a second instance.
            startService(intent);
        }
		// Android requires super.onResume to be called, so it runs last, after all the work above.
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
	protected void onPause() {
		super.onPause();
        // Decremented after super.onPause; this is the counterpart of the increment in onResume.
        --mForeGroundedActivities;
        //trigger checkBackgroundTask after 2 seconds to see if the app went into bg
        mTimingHandler.removeCallbacks(checkBackgroundTask);
        // Pending checks are removed first, so only one check is queued. In the A-to-B case, B
        // resumes within two seconds, the count is 1 and CURRENT_SCREEN is "B", so the service
        // keeps running.
        mTimingHandler.postDelayed(checkBackgroundTask, 2000);

        // Cleared so that the delayed check sees null if no screen resumes.
        CURRENT_SCREEN = null;

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is logged and onPause finishes normally.
		try {
            //Unregister from sync events
            if (mReceiversRegistered) {
                if (mStartBroadCastReceiver != null) {
                    unregisterReceiver(mStartBroadCastReceiver);
                    mStartBroadCastReceiver = null;
                }
                if (mStopBroadCastReceiver != null) {
                    unregisterReceiver(mStopBroadCastReceiver);
                    mStopBroadCastReceiver = null;
                }
                // Reset so the next onPause does not try to unregister again.
                mReceiversRegistered = false;
            }
        } catch (IllegalArgumentException ie) {
            Log.e(TAG, "Catched Exception - Broadcast Receiver may not be " +
                    "registered" , ie);
        }
	}

    /**
     * Stops ConnectionManagementService only when no image pick is in progress, no activity counts
     * as in front (count 0 or null screen) and the service reports it is running.
     */
    public final void checkIfBackgrounded() {
        if (!sIsSelectingImage
                && (mForeGroundedActivities == 0
                || CURRENT_SCREEN == null)
                && ConnectionManagementService.isServiceRunning.get()
                ) {
            // Application is going to background (give or take two seconds).
            // Currently, there is no visible activity to display. So stop
            // the service.
            Intent intent = new Intent(this, ConnectionManagementService.class);
            stopService(intent);
        }
    }

	/**
	 * Each instance has its own Runnable, but the check reads only static state, so a pending
	 * check from any screen judges the whole app.
	 */
	public Runnable checkBackgroundTask = new Runnable() {

		@Override
		public void run() {
            checkIfBackgrounded();
		}
	};

	@Override
	public void setContentView(int paramInt) {
		// Subclasses can look up their views in setupView, because it runs right after the layout
		// is inflated.
		super.setContentView(paramInt);
		setupView();
	}

	public abstract void setupView();

	/**
	 * A null return means trackPageView sends no page view for this screen.
	 */
	public abstract String getCurrentScreen();

	public final void trackPageView() {
		// Track page views.
        String cs = getCurrentScreen();
        if (cs != null) {
            ReplyAll.getTracker().trackPageView(mContext, cs);
        }
	}

    /**
     * Message codes for mGenericHandler. Its Handler is bound to the main thread, so the public
     * methods below can be called from any thread and the dialogs still open on the UI thread.
     */
    private static final int ERROR_NO_CONN = 0;
    private static final int ERROR_NO_CONN_TOAST = 1;
    private static final int PROGRESS_START = 2;
    private static final int PROGRESS_END = 3;
    private static final int PROGRESS_START_CANCEL = 4;

    /**
     * Generic handler used to communicate back to UI thread
     */
    protected Handler mGenericHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case ERROR_NO_CONN:
                    // BadTokenException means the activity's window is gone; the dialog is skipped
                    // without a crash.
                    try {
                        Utils.showDialog(mContext, mContext.getResources().getString(R.string
                                        .connection_unavailable_title),
                                mContext.getResources().getString(R.string
                                        .connection_unavailable_text)
                        );
                    } catch (WindowManager.BadTokenException e) {
                        // window is gone, the dialog cannot be shown
                    }
                    break;
                case ERROR_NO_CONN_TOAST:
                    // The toast text comes from a string resource id.
                    Utils.showToastLong(mContext, mContext.getString(2131099954), false);
                    break;
                case PROGRESS_START:
                    // Display Progress Bar
                    if (mProgressIsVisible == false) {
                        try {
                            mDialogs = new CustomDialogs(getString(R.string
                                    .initial_text), getString(R
                                    .string.initial_text),
                                    BaseActivity.this, false);
                            mDialogs.show();
                        } catch (WindowManager.BadTokenException e) {
                            // window is gone, the dialog cannot be shown
                        }
                        // The flag is set after the show attempt, so any further start is ignored
                        // until PROGRESS_END.
                        mProgressIsVisible = true;
                    }
                    break;
                case PROGRESS_START_CANCEL:
                    // Display Progress Bar
                    if (mProgressIsVisible == false) {
                        try {
                            mDialogs = new CustomDialogs(getString(R.string
                                    .initial_text), getString(R
                                    .string.initial_text), BaseActivity.this, true);
                            mDialogs.show();
                        } catch (WindowManager.BadTokenException e) {
                            // window is gone, the dialog cannot be shown
                        }
                        mProgressIsVisible = true;
                    }
                    break;
                case PROGRESS_END:
                    // Stop progress bar
                    try {
                        // Dismisses only when a dialog exists and is marked visible; a dialog
                        // whose view is already detached throws IllegalArgumentException, which is
                        // caught.
                        if (mDialogs != null && mProgressIsVisible == true) {
                            mDialogs.dismiss();
                            mProgressIsVisible = false;
                        }
                    } catch (IllegalArgumentException e) {
                        // dialog view is no longer attached
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Show connection error (No Internet Connection) dialog
     */
    public final void showNoConnError() {
        // Only posts a message and returns; the dialog appears when the main thread handles it.
        mGenericHandler.sendEmptyMessage(ERROR_NO_CONN);
    }

    /**
     * Show connection error (No Internet Connection) toast
     */
    protected final void showNoConnErrorToast() {
        mGenericHandler.sendEmptyMessage(ERROR_NO_CONN_TOAST);
    }

    /**
     * Show progress dialog
     */
    public final void startProgress() {
        mGenericHandler.sendEmptyMessage(PROGRESS_START);
    }

    /**
     * Show progress cancellable dialog
     */
    protected final void startProgressCancel() {
        mGenericHandler.sendEmptyMessage(PROGRESS_START_CANCEL);
    }

    /**
     * Stop progress dialog
     */
    public final void endProgress() {
        mGenericHandler.sendEmptyMessage(PROGRESS_END);
    }

    /**
     * Shows the overlay for the given screen once; the second argument of
     * CustomDialogs is the overlay view id.
     */
    protected final void displayOverlay(int screen) {
        // Each handled screen value (1, 2, 3, 5, 6, 7) has its own preference flag; other values
        // do nothing. For example, displayOverlay(2) shows the overlay the first time and stores
        // true, so later calls skip it. If show throws, the flag is not written and the overlay is
        // tried again next time.
        try {
            switch (screen) {

                case 7:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "conversation_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230810,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "conversation_overlay", true);
                    }
                    break;

                case 1:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "activity_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230792,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "activity_overlay", true);
                    }
                    break;

                case 2:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "public_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230803,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "public_overlay", true);
                    }
                    break;

                case 3:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "explore_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230796,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "explore_overlay", true);
                    }
                    break;

                case 6:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "public_single_message_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230799,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "public_single_message_overlay", true);
                    }
                    break;

                case 5:
                    if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
                            "contacts_overlay") == false) {
                        CustomDialogs dialogs = new CustomDialogs(true, 2131230807,
                                BaseActivity.this);
                        dialogs.show();
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                                "contacts_overlay", true);
                    }
                    break;

                default:
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            // window is gone, the overlay cannot be shown
        }

    }
}
