package com.zalrebex.viewpagerindicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * This PagerAdapter controls the instantiation and display cycle of
 * the tour Fragments.
 * 
 */
public final class TourFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * TOUR_PAGE_ITEMS represent the individual tour pages.
	 */
    protected static final String[] TOUR_PAGE_ITEMS = new String[] {"Zero", "One", "Two", "Three"};
    
    /**
     * The total number of tour pages.
     */
    private static int TOUR_PAGE_COUNT = TOUR_PAGE_ITEMS.length;
    
    public TourFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // The modulo keeps any non-negative position inside the array, for example position 5 maps
      // to "One".
      return TourFragment.newInstance(TOUR_PAGE_ITEMS[position % TOUR_PAGE_ITEMS.length]);
    }
    
    @Override
    public int getCount() {
        // The count is fixed by the length of TOUR_PAGE_ITEMS, so adding a tag adds a page.
        return TOUR_PAGE_COUNT;
    }
  
}
