/*
 * Builds a long, bottom-anchored toast from the custom_toast layout, setting the message text and
 * swapping in a negative icon when isPositive is false. The static factory returns an ordinary
 * Toast rather than a CustomToast, and it does not show it, so the caller must call show().
 */
package com.zalrebex.replyall.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.replyall.R;

public final class CustomToast extends Toast
{

	public static Toast getCustomToast(Context context, String text, boolean isPositive)
	{
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's layout parameters from the XML are not applied;
		// the view is attached to the toast later through setView.
		final View layout = inflater.inflate(R.layout.custom_toast, null);

		final TextView txtMessage = (TextView)layout.findViewById(R.id.text);
		txtMessage.setText(text);

		if(!isPositive)
		{
			final ImageView image = (ImageView)layout.findViewById(R.id.toastIcon);
			image.setImageResource(R.drawable.negative_icon);
		}

		final Toast toast = new Toast(context);
		// Anchored at the bottom edge, raised 30 pixels above it.
		toast.setGravity(Gravity.BOTTOM, 0, 30);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		return toast;
	}

	protected CustomToast()
	{
		super(null);
	}
}
