/*
 * Resend variant of the SMS verification screen: it uses its own layout, adds a title, and shows
 * the stored pool number that the base onCreate has already read.
 */
package com.zalrebex.replyall.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.zalrebex.replyall.R;

/**
 * 
 * This activity displays the text prior to sending the verification code to registered number
 */
public class VerifCodeResendActivity extends VerifCodeBaseActivity
{
	TextView mTvTitle;
	TextView mTvPoolNo;

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );
        mContext = this;
        resources = getResources();
        // Runs after super.onCreate, so poolNo is loaded and the views are bound.
        mTvTitle.setText( resources.getString( 2131099847 ) );
        mTvPoolNo.setText( Html.fromHtml(String.format(resources.getString( 2131099836 ), poolNo)));
    }

	@Override
	protected final void setContentViewForActivity() 
	{
		setContentView( 2130903154 );
	}
	
	@Override
	public final void setupView()
    {
		// Binds the base views first, because the base onCreate needs them.
		super.setupView();
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mTvPoolNo = (TextView)findViewById(R.id.tv_pool_no);
    }

	@Override
	public final String getCurrentScreen() {
		return null;
	}
}
