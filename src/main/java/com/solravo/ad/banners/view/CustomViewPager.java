/*
 * A ViewPager with nothing added; both constructors only pass through, the attribute one being
 * what layout inflation calls.
 */
package com.solravo.ad.banners.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a slide's images, as layout_item_slider holds it.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
