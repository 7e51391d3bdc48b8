/*
 * Gson model of one slide; its durations are read as integers, while AdItem stores durations as
 * strings.
 */
package com.solravo.ad.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdSlide {

    @SerializedName("name")
    public String name;

    @SerializedName("image")
    public List<String> images;

    @SerializedName("video")
    public String video;

    @SerializedName("duration")
    public List<Integer> durations;

    public AdSlide() {
    }

}
