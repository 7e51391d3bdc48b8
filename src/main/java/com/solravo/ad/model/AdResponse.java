/*
 * Gson model of a response: a time_hash string and slides from "data".
 */
package com.solravo.ad.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdResponse {

    @SerializedName("time_hash")
    public String timeHash;

    @SerializedName("data")
    public List<AdSlide> slides;
}
