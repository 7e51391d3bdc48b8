/*
 * RecyclerView adapter with one banner slider per row. items and sliders are parallel lists filled
 * together by addItems, so index i of each belongs to the same ad. Sliders outlive view holders.
 * onBindViewHolder hands the position's slider to the holder, which binds it to the row view, and
 * recycling only stops its timer. setVisibleSlider marks one slider visible and hides the rest.
 */
package com.solravo.ad.banners.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solravo.ad.banners.BannerSlider;
import com.solravo.ad.banners.R;
import com.solravo.ad.model.AdItem;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.SliderViewHolder> {

    private List<AdItem> items = new ArrayList<>();
    /**
     * Each slider owns a timer, so clearAll stops them before dropping the list.
     */
    private List<BannerSlider> sliders = new ArrayList<>();

    @Override
    public void onBindViewHolder(SliderViewHolder holder, int position) {
        holder.bind(sliders.get(position));
    }

    public void clearAll() {
        items.clear();
        for (BannerSlider slider : sliders) {
            slider.stop();
        }
        sliders.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Same value as getItemCount.
     */
    public int getCount() {
        return getItemCount();
    }

    public AdItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Each appended item gets its own new slider, even if an equal item is already present; all
     * rows are then refreshed.
     */
    public void addItems(List<AdItem> items) {
        this.items.addAll(items);
        for (AdItem adItem : items) {
            this.sliders.add(new BannerSlider(adItem));
        }
        notifyDataSetChanged();
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_slider, parent, false);
        return new SliderViewHolder(view);
    }

    /**
     * For index 1 of 3, sliders 0 and 2 are hidden and slider 1 restarts from its first page. An
     * index outside the list, such as -1, hides every slider.
     */
    public void setVisibleSlider(int index) {
        for (int i = 0; i < sliders.size(); i++) {
            Log.d("slidervisibility", "slider " + i + " visibility = " + (i == index));
            sliders.get(i).onVisibilityChanged(i == index);
        }
    }

    // stops the holder's slider timer before handing the holder back
    @Override
    public void onViewRecycled(SliderViewHolder holder) {
        holder.slider.stop();
        super.onViewRecycled(holder);
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {

        BannerSlider slider;

        SliderViewHolder(View view) {
            super(view);
        }

        /**
         * The holder keeps the slider so onViewRecycled stops the same one that was bound.
         */
        void bind(BannerSlider slider) {
            this.slider = slider;
            slider.bind(itemView);
        }
    }

}
