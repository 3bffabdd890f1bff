package com.zalrebex.viewpagerindicator;

/**
 * A TitleProvider provide the title of each view contained in a paged View
 * like the ViewPager from the compatibility package.
 * 
 */
public interface TitleProvider {

	/**
	 * Returns the title to show for the view at the given position.
	 */
	public String getTitle(int position);
}
