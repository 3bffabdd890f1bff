/*
 * Handles the group image fetched after a successful upload by caching it and announcing the
 * result with a broadcast.
 */
package com.zalrebex.gupshup.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zalrebex.replyall.utils.CapturePhoto;
import com.zalrebex.replyall.utils.ImageLoader;

final class GroupImageCacheLoader implements ImageLoader.RemoteImageLoader
{
  final ProfileAPI api;

  GroupImageCacheLoader(ProfileAPI profileAPI)
  {
      this.api = profileAPI;
  }

  @Override
  public final void onLoad(Bitmap imageBitmap)
  {
    if(imageBitmap !=null) {

    CapturePhoto cp = null;
    // CapturePhoto needs an Activity, so any other context skips both caching and the broadcast; a
    // null bitmap was already skipped above.
    if ((api.mContext) instanceof Activity) {

      cp = new CapturePhoto((Activity) (api.mContext));
      boolean saveInCache = cp.saveInCache(imageBitmap);

      if (saveInCache) {
        Intent intent = new Intent();
        intent.setAction("GROUP_IMAGE_SAVED_IN_CACHE");
        api.mContext.sendBroadcast(intent);
      }
    }
    }

  }
}
