// Stand-in for the GrowingIO analytics SDK: start-up options, which the stand-in ignores.
package com.growingio.android.sdk.collection;

public class Configuration {
    public Configuration useID() {
        return this;
    }

    public Configuration trackAllFragments() {
        return this;
    }

    /**
     * The channel is dropped here, whereas GrowingIO's Configuration keeps it.
     */
    public Configuration setChannel(String channel) {
        return this;
    }
}
