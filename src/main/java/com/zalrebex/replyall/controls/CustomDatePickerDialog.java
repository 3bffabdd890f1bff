/*
 * Dialog that lets the user pick a birth date no later than today's date 18 years back and no
 * earlier than the first day of minYear, showing the chosen day as text above the picker. The
 * constructor computes the upper bound, inflates the layout, makes the picker's text fields
 * non-editable, and starts the picker either at that bound or at the given birthdate. An
 * OnDateChangedListener snaps any out-of-range choice back to the nearest bound and refreshes the
 * label through UpdateDate. The Set button stores the picked date as millis and as text, calls the
 * caller's listener and dismisses; callers then read the two getters.
 */
package com.zalrebex.replyall.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.replyall.R;

import java.util.Calendar;

public final class CustomDatePickerDialog extends Dialog {

        DatePicker BirthDateDP = null;
        TextView actualtime;
        Button btnSet;
        Button btnCancel;
        
        long mBirthdate ; 
        /**
         * The lower bound is the first of January of minYear, because Calendar months count from
         * zero (minMonth 0).
         */
        int minYear = 1901;
		/**
		 * maxYear, maxMonth and maxDay are filled by the constructor from today's date with the
		 * year reduced by 18.
		 */
		int maxYear;
		int maxMonth;
		int maxDay;
		int minMonth=0;
		int minDay=1;
        /**
         * Only set when a birthdate above the threshold is given.
         */
        private int mYear;
        private int mMonth;
        private int mDay;
        private int incrId = 0;
        private int decrId = 0;
        
        /**
         * Indexed by the zero-based Calendar month, so month 2 prints "Mar".
         */
        public static final String MONTHS[] = {"Jan", "Feb", "Mar","Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        /**
         * Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 (Sunday) to 7.
         */
        public static final String DAYS[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
       
        /**
         * Filled only by the Set button; until then the getters return empty text and 0.
         */
        public String date_selected="";
        public long date_in_millis = 0;
        String checkdate;
        int weekday;
        
        Context mContext;

        
        public CustomDatePickerDialog(Context context, long birthdate,final android.view.View.OnClickListener listener) {
                super(context);
                mContext = context;
            
                mBirthdate = birthdate;
                Calendar date = Calendar.getInstance();
                maxYear = date.get(Calendar.YEAR) - 18; // latest selectable date is today 18 years ago
                maxMonth = date.get(Calendar.MONTH);
                maxDay = date.get(Calendar.DAY_OF_MONTH);
                weekday = date.get(Calendar.DAY_OF_WEEK);//1-sun 2-mon 3-tue 4-wed 5-thu 6-fri 7-sat
                checkdate = "";
                
            
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.date_picker_dialog);
               
                actualtime = (TextView) findViewById(R.id.currentDateValue);
 
                BirthDateDP = (DatePicker) findViewById(R.id.datePicker);
                btnSet = (Button) findViewById(R.id.buttonOk);
                btnCancel = (Button) findViewById(R.id.buttonCancel);                
                
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(BirthDateDP.getWindowToken(), 0);
                
                // Runs before init so the picker's inner text fields cannot be typed into and
                // values change only through the picker's own controls.
                setDisabledTextViews(BirthDateDP);
                

            
                //birthdate at or before 1 Jan 1900 counts as unset: start at the latest selectable date
                if (mBirthdate <= Long.parseLong("-2208988800000")) {
                		// Fills the label for the starting date; the listener only refreshes it on
                		// later changes.
                		UpdateDate(maxYear, maxMonth, maxDay);
                        BirthDateDP.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMo) {
                                // Compares year, then month within minYear, then day within
                                // minMonth of minYear; any year below minYear snaps both picker
                                // and label to minYear, January, day 1.
                                if(year < minYear || (monthOfYear < minMonth && year == minYear) || (dayOfMo < minDay && year == minYear && monthOfYear == minMonth ) ){
                                view.updateDate(minYear, minMonth, minDay);
                                UpdateDate(minYear, minMonth, minDay);
                                }else if(year > maxYear || (monthOfYear > maxMonth && year == maxYear) || (dayOfMo > maxDay && year == maxYear && monthOfYear == maxMonth) ){
                                view.updateDate(maxYear, maxMonth, maxDay);
                                UpdateDate(maxYear, maxMonth, maxDay);
                                }else{
                                // Within range the label simply follows the picker.
                                UpdateDate(year, monthOfYear, dayOfMo);
                                }
                            }
                        });
                }
                //otherwise start at the given birthdate
                else{ 
                	
                		Calendar cal = Calendar.getInstance();  
            			// The millis are read in the default time zone, so year, month and day are
            			// those of the device's local calendar.
            			cal.setTimeInMillis(mBirthdate);
            			mYear = cal.get(Calendar.YEAR);
            			mMonth = cal.get(Calendar.MONTH);
            			mDay = cal.get(Calendar.DAY_OF_MONTH);
                        UpdateDate(mYear, mMonth, mDay); 
                        
                        // Same clamping listener as above, but the picker starts at the given
                        // birthdate, which is only checked against the bounds once the user
                        // changes it.
                        BirthDateDP.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMo) {
                                if(year < minYear || (monthOfYear < minMonth && year == minYear) || (dayOfMo < minDay && year == minYear && monthOfYear == minMonth) ){
                                view.updateDate(minYear, minMonth, minDay);
                                UpdateDate(minYear, minMonth, minDay);
                                }else if (year > maxYear || (monthOfYear > maxMonth && year == maxYear) || (dayOfMo > maxDay && year == maxYear && monthOfYear == maxMonth) ){
                                view.updateDate(maxYear, maxMonth, maxDay);
                                UpdateDate(maxYear, maxMonth, maxDay);
                                }else{
                                UpdateDate(year, monthOfYear, dayOfMo);
                                }
                            }
                        });
                }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                                dismiss();
                        }
                });                        
                btnSet.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
						public void onClick(View view) {
                        	
							Calendar dateTaken = Calendar.getInstance();
							//yearChosen, monthOfYear, dayOfMonth
							dateTaken.set(BirthDateDP.getYear(), BirthDateDP.getMonth(), BirthDateDP.getDayOfMonth());
							
							date_in_millis = dateTaken.getTimeInMillis();
							// Text form is day, month abbreviation, comma, year, so day 5 of month
							// 2 gives "5 Mar, " followed by the year; unlike the label it has no
							// weekday.
							date_selected = BirthDateDP.getDayOfMonth() + " " + MONTHS[BirthDateDP.getMonth()] + ", " + BirthDateDP.getYear();
							
							String selectedMessage = "PickerDate Selected: " + date_selected;
						
							// The caller's listener receives the Set button view and runs before
							// dismiss, with both results already stored, so it can read the
							// getters.
							if(listener != null){
								listener.onClick(view);
							}
						
						dismiss();//after clicking set button it should dismiss
                     }
                });
                
        }
        
        //methods for returning the date
        public final String getDate_selected()
        {
        	return date_selected;
        }
        
        public final long getDate_selected_inMillis()
        {
        	return date_in_millis;
        }
        
        /**
         * Parameters shadow the fields of the same names; the weekday comes from a Calendar set to
         * the given date, e.g. DAY_OF_WEEK 2 selects DAYS[1], "Monday".
         */
        public final void UpdateDate(int mYear, int mMonth, int mDay) {
			
			Calendar cal = Calendar.getInstance(); 
			cal.set(mYear, mMonth, mDay);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);//1-sun 2-mon 3-tue 4-wed 5-thu 6-fri 7-sat
			String printDay = DAYS[dayOfWeek - 1];
			
			actualtime.setText(printDay + ", " + mDay + " " + MONTHS[mMonth] + ", " + mYear);
        }
        
        // disable EditText
        private void setDisabledTextViews(ViewGroup viewGroup) { 

        	// Recursive walk: EditText children become neither clickable nor focusable, any other
        	// ViewGroup is searched in turn, and other views are left alone.
        	int childCount = viewGroup.getChildCount();
	 
        	for (int index = 0; index < childCount; index++) {
	 
        		final View child = viewGroup.getChildAt(index);
	 
        		if (child instanceof EditText) {
        			child.setClickable(false);
        			child.setFocusable(false);
        		} 
        		else if (child instanceof ViewGroup) {
        			setDisabledTextViews((ViewGroup) child);
        		}
        	}
        }
}
