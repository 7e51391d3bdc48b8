/*
 * Stand-in for the Answers kit of the Fabric SDK, which no registry serves: each custom event is
 * written to the log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance = new Answers();

    public Answers() {
        instance = this;
    }

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Only writes the event to the log, whereas the real kit records it for sending to the Answers
     * service.
     */
    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
