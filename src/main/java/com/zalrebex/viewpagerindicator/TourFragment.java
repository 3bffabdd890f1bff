package com.zalrebex.viewpagerindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.replyall.R;

/**
 * This Fragment controls the initialization and display of a single
 * View in the tour pager-stack.
 * 
 */
@SuppressLint("ValidFragment")
public final class TourFragment extends Fragment {
	
	/**
	 * LayoutInflater for this fragment.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * The tour page tag associated with this fragment.
	 */
	private String mTourPage = "Zero";
	
	/** Policy requires default no-arg constructor. Set to the "Zero" tour page. */
	public TourFragment() {
		mTourPage = "Zero";
	}
	
	/** 
	 * Private constructor prevent inline invocation. Must use newInstance() 
	 * to create instance instead. Set associated tour page. 
	 */
	private TourFragment(String tourPage) {
		// A fragment the system recreates gets the tag back from its saved state in onCreate.
		mTourPage = tourPage;
	}
	
	/**
	 * Instantiate a new fragment instance associated with tourPage.
	 */
	public static TourFragment newInstance(String tourPage) {
		TourFragment tf = new TourFragment(tourPage);
		return tf;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mTourPage = savedInstanceState.getString("tourPage");
		}
		// The inflater is taken from the activity here, so onCreateView depends on onCreate having
		// run first.
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tourPage", mTourPage);
	}

    /** Inflates the layout matching this fragment's tour page. */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The first layout is inflated up front, so a tour page tag that matches no entry still
    	// shows that layout instead of returning null.
    	View fragmentView = mInflater.inflate(R.layout.fragment_tour, null);
    	// Tags are matched ignoring case against the adapter's list, so index order here must
    	// follow the order of TOUR_PAGE_ITEMS.
    	if (mTourPage.equalsIgnoreCase(TourFragmentAdapter.TOUR_PAGE_ITEMS[0] )) {
    		fragmentView = mInflater.inflate(R.layout.fragment_tour, null);
    	} else if (mTourPage.equalsIgnoreCase(TourFragmentAdapter.TOUR_PAGE_ITEMS[1] )) {
    		fragmentView = mInflater.inflate(R.layout.fragment_tour_one, null);
    	} else if (mTourPage.equalsIgnoreCase(TourFragmentAdapter.TOUR_PAGE_ITEMS[2] )) {
    		fragmentView = mInflater.inflate(R.layout.fragment_tour_two, null);
    	} else if (mTourPage.equalsIgnoreCase(TourFragmentAdapter.TOUR_PAGE_ITEMS[3] )) {
    		fragmentView = mInflater.inflate(R.layout.fragment_tour_three, null);
    	}
    	return fragmentView;
    }
        
}
