package com.zalrebex.replyall.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalrebex.replyall.R;

/****
 * Pop up window offering the camera and gallery attachment options.
 *
 */
public final class AttachmentPopUp extends PopupWindow {

	private String TAG = "AttachmentPopUp";
	private Context mContext = null;
	
	private View rootView;
	private LinearLayout mCameraLayout = null;
	private LinearLayout mGalleryLayout = null;
	
	
	public AttachmentPopUp(Context context, View contentroot) {
		 super(contentroot);
		 mContext = context;
		 
		 this.rootView = contentroot;
		 
		 // Both option rows are looked up inside the given content view, so that layout must
		 // contain these ids.
		 this.mCameraLayout = (LinearLayout) this.rootView.findViewById(R.id.attachment_capturePic);
		 this.mGalleryLayout = (LinearLayout) this.rootView.findViewById(R.id.attachment_galleryPic);
		 	 
	     setContentView(rootView);
	     setTouchable(true);
	     // Not focusable and not outside-touchable, so touches outside the popup do not dismiss it
	     // through this window.
	     setFocusable(false);
	     setOutsideTouchable(false);
	     setWindowLayoutMode(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
	              
	     this.update();
	}
	
	/****
	 * 
	 * @param listener - when the user clicks on the capture picture pop up menu item - click listener called.
	 */
	public final void setCameraActionListener(View.OnClickListener listener) {
		// Throws NullPointerException if the layout passed to the constructor has no
		// attachment_capturePic view.
		mCameraLayout.setOnClickListener(listener);		
	}
	
	/****
	 * 
	 * @param listener - when the user clicks on the gallery pop up menu item - click listener called.
	 */
	public final void setGalleryActionListener(View.OnClickListener listener) {
		mGalleryLayout.setOnClickListener(listener);
	}
	
}
