/*
 * Parcelable ad description: a name, image paths, an optional video and per-image display times
 * kept as strings of whole seconds. getDurations parses those strings into a new list on every
 * call, and getDurationMillis sums them. writeToParcel and readFromParcel must keep the same field
 * order. cacheKey is not parcelled.
 */
package com.solravo.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdItem implements Parcelable {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getImages() {
        return images;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getName() {
        return name;
    }

    private List<String> images;

    private String video;

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Not written to the parcel, so an item rebuilt from one holds this initial value.
     */
    private transient String cacheKey = "";
    private List<String> durationStrings;

    /**
     * Example: "4","6","5" sum to 15 seconds, giving 15000; the sum is kept in a long before
     * multiplying.
     */
    public long getDurationMillis() {
        List<Integer> durations = getDurations();
        long duration = 0;
        for (Integer sec : durations) {
            duration += sec;
        }
        return duration * 1000l;
    }

    public String getVideo() {
        return video;
    }

    public AdItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order name, images, video, durations mirrors readFromParcel; changing one without the
     * other misreads the fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(images);
        dest.writeString(video);
        dest.writeStringList(durationStrings);
    }

    private void readFromParcel(Parcel p) {
        name = p.readString();
        // A list written as null comes back as null.
        images = p.createStringArrayList();
        video = p.readString();
        durationStrings = p.createStringArrayList();
    }

    public AdItem(Parcel p) {
        readFromParcel(p);
    }

    public static final Creator< AdItem > CREATOR = new Creator< AdItem >() {

        @Override
        public AdItem createFromParcel(Parcel p) {
            return new AdItem(p);
        }

        @Override
        public AdItem[] newArray(int n) {
            return new AdItem[ n ];
        }
    };

    public List< String > getDurationStrings() {
        return durationStrings;
    }

    public void setImages(List< String > images) {
        this.images = images;
    }

    public void setDurationStrings(List< String > durationStrings) {
        this.durationStrings = durationStrings;
    }

    /**
     * A null list gives an empty result; a value that is not a whole number, such as "4.5", makes
     * parseInt throw NumberFormatException.
     */
    public List< Integer > getDurations() {
        List< Integer > durations = new ArrayList<>();
        if (durationStrings != null) {
            for (String duration : durationStrings) {
                durations.add(Integer.parseInt(duration));
            }
        }
        return durations;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

}
