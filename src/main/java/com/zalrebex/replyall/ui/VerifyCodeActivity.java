/*
 * First-send variant of the SMS verification screen: it sets its own layout, relabels the send
 * button, and adds a title and a description showing the stored phone number.
 */
package com.zalrebex.replyall.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.zalrebex.replyall.R;

public class VerifyCodeActivity extends VerifCodeBaseActivity
{
	TextView mTvTitle;
	TextView mTvDisplayMsg;

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );
        mContext = this;
        resources = getResources();
        // These run after super.onCreate, which binds the views and loads phone, so the number is
        // shown with a leading plus.
        mBtnSend.setText( resources.getString( 2131099828 ) );
        mTvTitle.setText( resources.getString( 2131099846 ) );
        mTvDisplayMsg.setText( Html.fromHtml(String.format( resources.getString( 2131100021 ), "+" + phone)));
    }

	@Override
	protected final void setContentViewForActivity() 
	{
		setContentView( 2130903153 );
	}
	
	@Override
	public final void setupView()
    {
		super.setupView();
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mTvDisplayMsg = (TextView)findViewById(R.id.tv_verif_code_desc);
    } 

	@Override
	public final String getCurrentScreen() {
		return null;
	}
}
