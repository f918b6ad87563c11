// Stand-in for the ad service's AdRequest (the ad service is not served): there is no ad server to
// send the request or its test devices to, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
