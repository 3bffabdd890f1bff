package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void launcherSendsNewUserToSignUpFromWhichTheTourOpens() throws Exception {
        Activity home = SignUp.open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(home instanceof HomeTabActivity);
        assertTrue(home.isFinishing());

        Activity registration = SignUp.next(home, RegistrationActivity.class);
        registration.findViewById(R.id.tv_reg_tour).performClick();

        SignUp.next(registration, TourActivity.class);
    }

    @Test
    public void tourPagesKeepTheirOwnTextWhenTheScreenIsRecreated() throws Exception {
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class).setup();
        String second = tour.get().getString(R.string.tour_page_one);
        assertEquals(second, page(tour.get(), 1));
        tour.recreate();
        assertEquals(second, page(tour.get(), 1));
    }

    /** The text of the tour page at that position, as the pager shows it. */
    private static String page(Activity tour, int position) {
        View root = tour.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ViewGroup pager = tour.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * pager.getWidth()) {
                while (!(child instanceof TextView)) {
                    child = ((ViewGroup) child).getChildAt(0);
                }
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }
}
