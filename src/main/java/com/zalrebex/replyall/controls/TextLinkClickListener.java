package com.zalrebex.replyall.controls;

/**
 * Used to implement an listeners for click events of text links that are not native hyperlinks.
 * 
 */
public interface TextLinkClickListener {
	/**
	 * Callback function for click event
	 * @param textSpan : String that is the string that is clicked.
	 * @param additionalInfo : String that represents the type of the link, such as "@", "#", "www", "pvc" or "tnc".
	 */
	public void onTextLinkClick(String textSpan, String additionalInfo);
}
