package com.flurry.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AdLayoutSizer's sizes and RelativeAdLayout's RelativeLayout rules, on a screen of density 2.0. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdLayoutSizerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizeInDipIsScaledAndZeroHeightWrapsContent() {
        ViewGroup.LayoutParams params = new LinearAdLayout()
                .createLayoutParams(context, new AdSpaceLayout(320, 0, "", "", "b-c"));

        assertEquals(640, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
    }

    @Test
    public void twoPartAlignmentGivesTwoRulesAndZeroSizeFillsParent() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) new RelativeAdLayout()
                .createLayoutParams(context, new AdSpaceLayout(0, 0, "", "", "b-c"));

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertArrayEquals(new Integer[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL},
                rulesSet(params));
    }

    @Test
    public void unknownAlignmentCodeGivesNoRule() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) new RelativeAdLayout()
                .createLayoutParams(context, new AdSpaceLayout(320, 50, "", "", "t-q"));

        assertArrayEquals(new Integer[] {RelativeLayout.ALIGN_PARENT_TOP}, rulesSet(params));
    }

    private static Integer[] rulesSet(RelativeLayout.LayoutParams params) {
        List<Integer> verbs = new ArrayList<Integer>();
        int[] rules = params.getRules();
        for (int verb = 0; verb < rules.length; verb++) {
            if (rules[verb] != 0) {
                verbs.add(verb);
            }
        }
        return verbs.toArray(new Integer[0]);
    }
}
