// Stand-in for Google's ads SDK (not served to this machine): only the members ElectriEuro calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
