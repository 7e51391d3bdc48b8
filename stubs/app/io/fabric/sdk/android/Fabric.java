/*
 * Stand-in for the Fabric analytics SDK, which no registry serves: the kits' own stand-ins do
 * their work, so this only lets the app's set-up calls run.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns its argument and starts no kits, unlike the SDK, which initializes them.
     */
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
