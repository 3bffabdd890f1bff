package com.zalrebex.replyall.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links are gathered into a list that is cleared at the start of each call, so only spans found
 * in the current text are applied.
 */
public class LinkEnabledTextView extends TextView {
	Pattern screenNamePattern = Pattern.compile("(@[a-zA-Z0-9_]+)");
	Pattern hashTagsPattern = Pattern.compile("(#[a-zA-Z0-9_-]+)");
	Pattern hyperLinksPattern = Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,''>\\]\\)]*[^\\. ,''>\\]\\)])");
	Pattern privacyPattern = Pattern.compile("Privacy Policy");
	Pattern tncPattern = Pattern.compile("T & C");
	TextLinkClickListener mListener;
	/**
	 * All links gathered by this view for the text most recently passed to a gather function.
	 */
	private ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();

	/**
	 * inner class for hyperlink objects, each of which has a clickable span
	 * 
	 */
	final class Hyperlink {
		CharSequence textSpan;
		InternalURLSpan span;
		int start;
		int end;
	}

	/**
	 * Basic constructor
	 * @param context
	 * @param set
	 */
	public LinkEnabledTextView(Context context, AttributeSet set){
		super(context, set);
	}

	/**
	 * Makes screen names, hashtags and web links in the text clickable.
	 * @param text
	 * 
	 */
	public final void gatherLinksForText(String text) {
		// initialize
		SpannableString linkableText = new SpannableString(text);
		listOfLinks.clear();

		// extract the links
		gatherLinks(listOfLinks, linkableText, screenNamePattern, "@");
		gatherLinks(listOfLinks, linkableText, hashTagsPattern, "#");
		// The "www" type is passed to the listener for every http or https match, whatever the
		// host is.
		gatherLinks(listOfLinks, linkableText, hyperLinksPattern, "www");

		// iterate over all the links and create an underline span for it
		for (int i = 0; i < listOfLinks.size(); i++) {

			Hyperlink linkSpec = listOfLinks.get(i);
			String localString = "listOfLinks :: " + linkSpec.textSpan; 
			localString = "listOfLinks :: " + linkSpec.textSpan;

			try {
				// Offsets that fall outside the text are logged by the catch below and skipped so
				// the remaining spans are still applied.
				if (!TextUtils.isEmpty(linkableText)) {
					// The flag 33 has the same value as Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
					// typed at either edge of a link does not extend it.
					linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, 33);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e("LinkEnabledTextView", "LinkEnabledTextView gatherLinksForText :: setSpan :: start  " + linkSpec.start + "  end  " + linkSpec.end + "  linkableText  " + linkableText, e);
			}
		}
		//underline link span
		setText(linkableText);
		//Set the link color
		setLinkTextColor(Color.parseColor("#8E3126"));
	}

	/**
	 * Makes the "Privacy Policy" and "T & C" phrases in the text clickable.
	 * @param text
	 */
	public final void gatherLinksForTnCPolicy(String text) {
		// initialize
		SpannableString linkableText = new SpannableString(text);
		listOfLinks.clear();

		// extract the links
		gatherLinks(listOfLinks, linkableText, privacyPattern, "pvc");
		// Both phrases must match exactly and in this case; "Privacy policy" or "T&C" are not
		// linked.
		gatherLinks(listOfLinks, linkableText, tncPattern, "tnc");

		// iterate over all the links and create an underline span for it
		for (int i = 0; i < listOfLinks.size(); i++) {

			Hyperlink linkSpec = listOfLinks.get(i);
			String localString = "listOfLinks :: " + linkSpec.textSpan; 
			localString = "listOfLinks :: " + linkSpec.textSpan;

			try {
				if (!TextUtils.isEmpty(linkableText)) {
					linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e("LinkEnabledTextView", "LinkEnabledTextView gatherLinksForText :: setSpan :: start  " + linkSpec.start + "  end  " + linkSpec.end + "  linkableText  " + linkableText, e);
			}
		}
		//underline link span
		setText(linkableText);
		//Set the link color
		setLinkTextColor(Color.parseColor("#8E3126"));
	}

	/**
	 * OnTextLinkClickListener can be used for calling callback functions/activities.
	 * @param newListener
	 */
	public final void setOnTextLinkClickListener(TextLinkClickListener newListener) {
		mListener = newListener;
	}

	/**
	 * Used by the gather links function to extract all hyperlinks from a string and insert them into the links ArrayList.
	 * 
	 * @param links
	 *            - List in which the information is stored here
	 * @param text
	 *            - Text to be scoured
	 * @param pattern
	 *            - Pattern to be used for scouring
	 * @param linkType
	 *            - Type passed to the listener when the link is clicked
	 * @return whether any match was found
	 */
	private final boolean gatherLinks(ArrayList<Hyperlink> links, Spannable text, Pattern pattern, String linkType) {
		// snag the patterns as Links
		boolean hasLinks = false;
		// Matching runs over the whole text, so one phrase that occurs twice yields two links with
		// different offsets.
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {
			// get a hyperlink object
			Hyperlink newLink = new Hyperlink();
			int location = matcher.start();
			int end = matcher.end();

			newLink.textSpan = text.subSequence(location, end);
			newLink.span = new InternalURLSpan(newLink.textSpan.toString(), linkType);
			newLink.start = location;
			newLink.end = end;
			hasLinks = true;

			links.add(newLink);
		}
		return hasLinks;
	}

	/**
	 * Inner class for Clickable Spans
	 *
	 */
	public final class InternalURLSpan extends ClickableSpan {
		private String clickedSpan;
		private String linkType;

		public InternalURLSpan(String clickedString, String linkType) {
			clickedSpan = clickedString;
			this.linkType = linkType;
		}

		@Override
		public final void onClick(View textView) {
			// Clicking a link before setOnTextLinkClickListener has been called throws a
			// NullPointerException here.
			mListener.onTextLinkClick(clickedSpan, linkType);
		}
	}
}
