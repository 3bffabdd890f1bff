/*
 * Builds modal dialogs for several fixed screens, each constructor inflating its own layout: a
 * two-choice radio picker, a checkbox confirmation tied to a stored preference, a one-button
 * alert, yes/no and text-input confirmations, a buttonless message, a list menu and a positioned
 * info popup. Every constructor hides the title bar before adding content, then wires buttons that
 * either dismiss or hand the click to a caller's listener. Results go back through instance state:
 * getUserInput returns text captured just before the listener runs, and getFlag returns the flag
 * also stored as the Yes button's tag. The setters used after construction act only on views the
 * chosen layout contains.
 */
package com.zalrebex.replyall.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ui.HomeTabActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;

public final class CustomDialogs extends Dialog
{
    /**
     * Shared by every instance, not kept per dialog; the menu constructor scrolls its list to this
     * index only when it is above zero.
     */
    static int position = 0;
    int         type          = 1;
    /**
     * Only the message and menu constructors set this, so in other dialogs onBackPressed passes
     * nothing on; the first press clears it before handing Back to Dialog.
     */
    boolean     isBack        = false;
    /**
     * Flag given to the yes/no or input dialog, returned by getFlag so one listener can tell
     * several dialogs apart.
     */
    String      strFlag       = "";
    /**
     * Result of the radio picker or the text-input dialog, written just before the caller's
     * listener runs.
     */
    String      inputtext     = "";
    /**
     * Read by onKeyDown and passed to setCancelable; it keeps its default true unless the
     * buttonless message constructor overrides it.
     */
    boolean     cancelable    = true;
    Context     mContext;
    private ListView listMenu;
    Activity activity;

    /**
     * Two-option picker: OK stores the checked button's text, calls the listener and then
     * dismisses, while Cancel only dismisses.
     */
    public CustomDialogs(final Context context, final String title, final View.OnClickListener listener, final String initial_value)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(2130903051);

        ((TextView) this.findViewById(2131230819)).setText(title);

        // preselect the radio button matching the first letter of the current value
        if(initial_value != null && initial_value.length() > 0) {
            final char first = initial_value.charAt(0);
            // The comparison is case-sensitive, so a value starting with a lowercase 'm' or 'f'
            // leaves both buttons unchecked, as do null and empty values.
            if(first == 'M') {
                ((RadioButton) this.findViewById(2131230823)).setChecked(true);
            } else if(first == 'F') {
                ((RadioButton) this.findViewById(2131230824)).setChecked(true);
            }
        }

        final Button buttonOK = (Button) this.findViewById(2131230826);
        buttonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // If no radio button is checked, getCheckedRadioButtonId returns -1 and OK does
                // nothing until the user picks one.
                int selectedId = ((RadioGroup) CustomDialogs.this.findViewById(2131230822)).getCheckedRadioButtonId();
                if(selectedId == -1) {
                    return;
                }
                // Stored before the listener is called, so the listener can read the choice
                // through getUserInput; the dismiss comes only after the listener returns.
                CustomDialogs.this.inputtext = ((RadioButton) CustomDialogs.this.findViewById(selectedId)).getText().toString();
                if(listener != null) {
                    listener.onClick(v);
                }
                CustomDialogs.this.dismiss();
            }
        });

        final Button buttonCancel = (Button) this.findViewById(2131230827);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                CustomDialogs.this.dismiss();
            }
        });
        // The field still holds its default true here, so this dialog can be cancelled.
        setCancelable(cancelable);
    }

    /**
     * Confirmation with an opt-out checkbox whose state is written to the preference
     * public_repost_dont_show_dialog on every toggle, not only when Yes is pressed.
     */
    public CustomDialogs(final Context context, final String title, final String message, final String checkboxText,
            final View.OnClickListener listener, final boolean isChecked)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(2130903041);

        ((TextView) this.findViewById(2131230748)).setText(message);
        ((TextView) this.findViewById(2131230745)).setText(title);

        final CheckBox box = (CheckBox) this.findViewById(2131230749);
        box.setText(checkboxText);
        // The box is set before its change listener is attached, so the initial state writes
        // nothing to preferences.
        box.setChecked(isChecked);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(CustomDialogs.this.mContext,
                        "public_repost_dont_show_dialog", isChecked);
            }
        });

        final Button buttonYes = (Button) this.findViewById(2131230752);
        // Yes does not dismiss the dialog itself, so the listener has to; with a null listener Yes
        // has no click handling at all.
        if(listener != null) buttonYes.setOnClickListener(listener);

        final Button buttonNo = (Button) this.findViewById(2131230751);
        buttonNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // No stores false even when the box is ticked, so declining leaves the stored
                // opt-out cleared.
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(CustomDialogs.this.mContext,
                        "public_repost_dont_show_dialog", false);
                CustomDialogs.this.dismiss();
            }
        });
        setCancelable(cancelable);
    }

    /**
     * Single-button alert; this constructor does not call setCancelable, so Dialog's own cancel
     * setting is left as it was.
     */
    public CustomDialogs(final String title, final String msg, final Context context)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.alert);

        ((TextView) this.findViewById(R.id.aTitle)).setText(title);
        ((TextView) this.findViewById(R.id.aMessage)).setText(msg);

        final Button buttonOK = (Button) this.findViewById(R.id.aBtnOk);
        buttonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                CustomDialogs.this.dismiss();
            }
        });
    }

    /**
     * Yes/no dialog with an empty flag; the constructor below takes the flag from the caller.
     */
    public CustomDialogs(final String title, final String msg, final Context context,final View.OnClickListener listener)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

         doYesNoDialog(title, msg,listener,"");

    }

    public CustomDialogs(final String title, final String msg, final Context context,final View.OnClickListener listener,String flag)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        doYesNoDialog(title, msg,listener,flag);

    }

    /**
     * Shared body of the two yes/no constructors. The flag goes both to the Yes button's tag and
     * to strFlag, so a listener can read it from the clicked view or through getFlag. As in the
     * checkbox dialog, Yes only runs the listener and leaves dismissing to it.
     */
    private void doYesNoDialog(final String title, final String msg,final View.OnClickListener listener,String flag)
    {
        setContentView(R.layout.yesnodialog);

        ((TextView) this.findViewById(R.id.text_ynd)).setText(msg);
        ((TextView) this.findViewById(R.id.title_ynd)).setText(title);

        final Button buttonYes = (Button) this.findViewById(R.id.btn_yes_ynd);
        buttonYes.setTag(flag);
        strFlag = flag;
        if(listener != null) buttonYes.setOnClickListener(listener);

        final Button buttonNo = (Button) this.findViewById(R.id.btn_no_ynd);
        buttonNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                CustomDialogs.this.dismiss();
            }
        });
        setCancelable(cancelable);
    }


    /**
     * Message dialog with no buttons wired, so closing it depends on Back, cancel handling or a
     * caller invoking dismiss.
     */
    public CustomDialogs(final String title, final String msg, final Context context,final boolean cancelable)
    {
        super(context, R.style.Theme_Dialog);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = this.getWindow();
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the dialog at 0.9, set on the window before any content is added.
        lp.dimAmount = 0.9f;
        window.setAttributes(lp);

        setContentView(R.layout.replyall_dialog);

        ((TextView) this.findViewById(R.id.dTitle)).setText(title);
        ((TextView) this.findViewById(R.id.dMessage)).setText(msg);
        isBack=true;
        // Only this constructor copies its argument into the field, so the Back handling in
        // onKeyDown follows the caller's choice here.
        this.cancelable = cancelable;
        setCancelable(cancelable);
    }



    /**
     * List menu that shows each string in the tvTitle view of menu_list_item. Item taps do nothing
     * until setMenuListener is called, and the single button only dismisses.
     */
    public CustomDialogs(final String title, ArrayList<String> listItem, final Context context)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.menu_dialog);

        ((TextView) this.findViewById(2131230830)).setText(title);
        listMenu = (ListView) findViewById(R.id.lv_menu);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                R.layout.menu_list_item, R.id.tvTitle, listItem);
        listMenu.setAdapter(adapter);
        listMenu.setFastScrollEnabled(true);
        // Index 0 is already the start of the list, so only a positive saved position needs a
        // scroll.
        if(position>0) {
            listMenu.setSelection(position);
        }
        isBack=true;
        final Button buttonOK = (Button) this.findViewById(2131230833);
        buttonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                CustomDialogs.this.dismiss();
            }
        });
        setCancelable(cancelable);
    }

    /**
     * Passes Back on to Dialog only while isBack is set, clearing it first, so a dialog built
     * without isBack ignores Back here.
     */
    @Override
    public final void onBackPressed()    {
        if(isBack) {
            isBack = false;
            super.onBackPressed();
        }
    }

    /**
     * Works only on yes/no layouts; on any other layout the lookup returns null and the call does
     * nothing.
     */
    public final void setYesButtonText(final String label)
    {
        final Button buttonYes = (Button) this.findViewById(R.id.btn_yes_ynd);
        if(buttonYes != null) {
            buttonYes.setText(label);
        }
    }

    /**
     * Same null guard as setYesButtonText, applied to the No button.
     */
    public final void setNoButtonText(final String label)
    {
        final Button buttonNo = (Button) this.findViewById(R.id.btn_no_ynd);
        if(buttonNo != null) {
            buttonNo.setText(label);
        }
    }


    /**
     * Replaces the handlers of both Yes and No with one listener, including No's built-in dismiss,
     * so the listener must tell the buttons apart by the view passed and dismiss the dialog
     * itself.
     */
    public final void setOnButtonClickListener(final View.OnClickListener listener)
    {
        final Button buttonYes = (Button) this.findViewById(R.id.btn_yes_ynd);
        if(buttonYes != null)
        {
            buttonYes.setOnClickListener(listener);
        }
        final Button buttonNo = (Button) this.findViewById(R.id.btn_no_ynd);
        if(buttonNo != null)
        {
            buttonNo.setOnClickListener(listener);
        }
    }

    /**
     * Does nothing unless the menu constructor has built listMenu.
     */
    public final void setMenuListener(final AdapterView.OnItemClickListener listener)
    {
        if(listMenu != null)
        {
            listMenu.setOnItemClickListener(listener);
        }
    }

    public final String getFlag() {
        return strFlag;
    }

    /**
     * Text-input confirmation: input is appended after any text the layout already puts in the
     * field, and the listener reads the result through getUserInput and the flag through getFlag
     * or the view's tag.
     */
    public CustomDialogs(String title, String text, String input , final Context context,final View.OnClickListener listener,String flag)
    {
        super(context, R.style.Theme_Dialog);

        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        inputtext ="";
        setContentView(R.layout.confirmdialog);

        ((TextView) this.findViewById(R.id.text_confirm)).setText(text);
        ((TextView) this.findViewById(R.id.title_confirm)).setText(title);

        ((EditText) this.findViewById(R.id.input_confirm)).append(input);

        final Button buttonYes = (Button) this.findViewById(R.id.btn_yes_ycd);
        buttonYes.setTag(flag);
        strFlag = flag;
        buttonYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Read before dismiss and before the listener, so getUserInput already returns the
                // edited text when the listener runs.
                inputtext = ((EditText) findViewById(R.id.input_confirm)).getText().toString();
                dismiss();
                if(listener != null) {
                    listener.onClick(v);
                }
            }
        });

        final Button buttonNo = (Button) this.findViewById(R.id.btn_no_ycd);
        buttonNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                CustomDialogs.this.dismiss();
            }
        });
        setCancelable(cancelable);
    }

    public final String getUserInput() {
        return inputtext;
    }

    /**
     * When cancelable, a Back key-down dismisses at once and reports the event as handled,
     * skipping Dialog's default Back handling; other keys, and every key when not cancelable, go
     * to Dialog.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b = false;

        if(cancelable)
        {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                dismiss();
                b = true;
            }
            else
            {
                b = super.onKeyDown(keyCode, event);
            }
        }
        else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }


    /**
     * Info popup: id picks which RelativeLayout in info_dialog_layout_shareview becomes visible
     * and must exist there. For view_sharecount and view_like with an Activity context an image is
     * moved to a computed position; otherwise the layout's own position stays. Tapping the
     * container dismisses.
     */
    public CustomDialogs(Boolean cancelable, int id, Context context)
    {
        super(context, R.style.Theme_Dialog);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(id == R.id.view_sharecount) {
            // The activity is kept only for these two ids and only when context is an Activity,
            // since the screen width is read from its WindowManager.
            if( context instanceof Activity) {
                activity = (Activity) context;
            }
        }else if(id == R.id.view_like) {
            if(context instanceof Activity)
            {
                activity = (Activity) context;
            }
        }
        setContentView(R.layout.info_dialog_layout_shareview);
        ((RelativeLayout) this.findViewById(id)).setVisibility(View.VISIBLE);

        if(id == R.id.view_sharecount) {
            if(activity != null){
                int width  = activity.getWindowManager().getDefaultDisplay().getWidth();
                float widthInDp =  width / mContext.getResources().getDisplayMetrics().density;
                // Offset is 70 percent of the screen width in dp, less 63, truncated to int: a
                // 1080 px screen at density 3.0 is 360 dp, giving 252 - 63 = 189.
                int offset = (int)(widthInDp *0.7 - (63));
                int xdimenRight =  (int)Utils.dipToPixel(offset,mContext);
                // The top margin is taken from the tab widget height, so HomeTabActivity.mTabHost
                // must be set up before this dialog is built.
                int xdimenTop = Utils.pixToDip(HomeTabActivity.mTabHost.getTabWidget().getHeight(), mContext);

                ImageView addlike = (ImageView)findViewById(R.id.id_count);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)addlike.getLayoutParams();
                lp.setMargins(xdimenRight,xdimenTop, 0,0);
                addlike.setLayoutParams(lp);
            }
        }
        else if(id == R.id.view_like) {
            if(activity != null){
                int width  = activity.getWindowManager().getDefaultDisplay().getWidth();
                float widthInDp =  width / mContext.getResources().getDisplayMetrics().density;
                // Same arithmetic as the share-count branch, applied to the pop-message image.
                int offset = (int)(widthInDp *0.7 - (63));
                int xdimenRight =  (int)Utils.dipToPixel(offset, mContext);
                int xdimenTop = Utils.pixToDip(HomeTabActivity.mTabHost.getTabWidget().getHeight(), mContext);

                ImageView addlike = (ImageView)findViewById(R.id.id_popmessage);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)addlike.getLayoutParams();
                lp.setMargins(xdimenRight, xdimenTop, 0,0);
                addlike.setLayoutParams(lp);
            }
        }
        RelativeLayout rel =(RelativeLayout)this.findViewById(R.id.view_popup_container);
        rel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v){
                CustomDialogs.this.dismiss();
            }
        });
        // The Boolean parameter shadows the field, so the argument is what reaches setCancelable.
        setCancelable(cancelable);
    }
}
