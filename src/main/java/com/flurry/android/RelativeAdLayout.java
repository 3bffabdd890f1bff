package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link AdLayoutSizer} implementation used to position banners in a {@link RelativeLayout} based on alignment.
 */
final class RelativeAdLayout extends AdLayoutSizer {

    /**
     * Maps one-letter alignment codes to RelativeLayout rule IDs; made unmodifiable so lookups
     * never see changes after class load.
     */
    private static final Map<String, Integer> alignmentRules;

    static {
        Map<String, Integer> rules = new HashMap<String, Integer>();

        rules.put("b", RelativeLayout.ALIGN_PARENT_BOTTOM);
        rules.put("t", RelativeLayout.ALIGN_PARENT_TOP);
        rules.put("m", RelativeLayout.CENTER_VERTICAL);
        rules.put("c", RelativeLayout.CENTER_HORIZONTAL);
        rules.put("l", RelativeLayout.ALIGN_PARENT_LEFT);
        rules.put("r", RelativeLayout.ALIGN_PARENT_RIGHT);

        alignmentRules = Collections.unmodifiableMap(rules);
   }

    RelativeAdLayout() {
        super();
    }

    @Override
    public final int getDefaultHeight() {
    	return -1;
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams(Context context, AdSpaceLayout adSpaceLayout) {
        int width = calcWidth(context, adSpaceLayout);
        int height = calcHeight(context, adSpaceLayout);
        
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
        String[] alignments = adSpaceLayout.getAlignment().toString().split("-");
        // Only a value with exactly two dash-separated parts gets rules; any other shape leaves
        // the params with size only.
        if (alignments.length == 2) {
            Integer left = getRule(alignments[0]);
            // Unknown codes map to null and are skipped rather than passed to addRule.
            if (left != null)
                rlParams.addRule(left);

            Integer right = getRule(alignments[1]);
            if (right != null)
                rlParams.addRule(right);
        }

        return rlParams;
    }
    
    /**
     * Look up the rule ID (the value to pass to {@link android.widget.RelativeLayout.LayoutParams#addRule(int)})
     * for an alignment rule, specified as a string of a single character.
     * 
     * Valid values are "t", "m", "b" for top, middle, or bottom, respectively, and 
     * "l", "c", "r" for left, center, or right, respectively.
     * 
     * @param key A character identifying the alignment rule to look up
     * @return The rule ID to pass to the RelativeLayout.LayoutParams
     */
    private static Integer getRule(String key) {
        return alignmentRules.get(key);
    }


}
