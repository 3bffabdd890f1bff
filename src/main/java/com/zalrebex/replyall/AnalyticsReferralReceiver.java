package com.zalrebex.replyall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

/**
 * Receives the install referrer broadcast and keeps the campaign it names, so the analytics
 * tracker can attach it on later starts.
 */
public final class AnalyticsReferralReceiver extends BroadcastReceiver {

	private static final String KEY_CAMPAIGN_ID = "campaign_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (TextUtils.isEmpty(referrer)) {
			return;
		}
		// The referrer is a query string such as "utm_source=x&utm_campaign=y".
		String campaignId = Uri.parse("?" + Uri.decode(referrer)).getQueryParameter("utm_campaign");
		if (TextUtils.isEmpty(campaignId)) {
			campaignId = referrer;
		}
		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, KEY_CAMPAIGN_ID, campaignId);
	}

	/**
	 * Returns the stored campaign, or an empty string when none was received.
	 */
	public static String getCampaignId(Context context) {
		return SharedPrefrencesUtils.getStringSharedPreferences(context, KEY_CAMPAIGN_ID);
	}
}
