/*
 * Gson model of an update check: a message, a url, a hash and the update flag, exposed read-only
 * through getters; message is "" if the JSON omits it.
 */
package com.solravo.ad.model;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {

    @SerializedName("message")
    private String message = "";

    @SerializedName("url")
    private String url;

    @SerializedName("hash")
    private String hash;

    @SerializedName("update")
    private boolean updateRequired;

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    public String getMessage() {
        return message;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    @Override
    public String toString() {
        // message is left out; url is shown as apk_url and the update flag as updated.
        return "-> \n { \n" +
                "     apk_url : " + url + "\n" +
                "     hash : " + hash + "\n" +
                "     updated : " + isUpdateRequired() + "\n" +
                "}";
    }
}
