// Stand-in for Google's ads SDK (not served to this machine): only the members ElectriEuro calls.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {

        /**
         * The ids are dropped here, unlike the SDK, which keeps them in the configuration.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
