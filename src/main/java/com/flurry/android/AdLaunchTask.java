package com.flurry.android;

import android.content.Context;

/**
 * Background task for launching an ad.
 * 
 */
final class AdLaunchTask extends AsyncAdTask {

    private Context context;
    private String url;

    /**
     * Configure the AdLaunchTask.
     * 
     * @param context
     *            The context.
     * @param url
     *            The URL to launch.
     */
    AdLaunchTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * Execute the task.
     * 
     */
    @Override
    public final void execute() {
        // Runs on the task's thread; the context is held until the task runs.
        FlurryAds.launchUrl(context, url);
    }

}
