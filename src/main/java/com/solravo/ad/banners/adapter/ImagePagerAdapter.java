/*
 * PagerAdapter that shows one Fresco image per stored path, with each page's own inflated view
 * serving as its key object. Paths only grow through addPaths. Pages are built on demand in
 * instantiateItem and removed in destroyItem, and no adapter state is saved or restored.
 */
package com.solravo.ad.banners.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solravo.ad.banners.ImageLoader;
import com.solravo.ad.banners.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<String> paths = new ArrayList<>();

    private ImageLoader imageLoader = new ImageLoader();

    // page count
    @Override
    public int getCount() {
        return paths.size();
    }

    /**
     * Appends, so adding the same list twice duplicates the pages; the list must be non-null.
     */
    public void addPaths(List<String> paths) {
        this.paths.addAll(paths);
        notifyDataSetChanged();
    }

    // creates the page for the given position
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_image, container, false);
        String imagePath = paths.get(position);

        SimpleDraweeView imageView = view.findViewById(R.id.image);
        // paths are relative to /sdcard
        imageLoader.display("/sdcard" + imagePath, imageView, 0);

        Log.d("ImagePagerAdapter", "image path = " + imagePath);

        // The view must be in the container before it is returned; index 0 inserts it as the first
        // child.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Matches because instantiateItem returns the page view itself as the key.
        return view.equals(o);
    }

    // removes the page's view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null here and ignoring restoreState keeps no adapter state across recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
