package com.zalrebex.replyall;

import android.app.Application;
import android.text.TextUtils;

public class ReplyAll extends Application
{
  private static GATracker tracker = null;
  
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Set up the environment configuration
    Configuration.configureEnvironment(this);
    
    // Configure the analytics tracker.
    tracker = new GATracker();
    String campaignId = AnalyticsReferralReceiver.getCampaignId(getApplicationContext());
    
    // Apply the referral campaign id, if any.
    if(!TextUtils.isEmpty(campaignId))
      tracker.setCampaignId(campaignId);
  }

  /**
   * Returns null until onCreate has run.
   */
  public static GATracker getTracker(){
    return tracker;
  }
}
