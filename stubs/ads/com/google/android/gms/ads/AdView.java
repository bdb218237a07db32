// Stand-in for Google's ads SDK (not served to this machine): the banner view, which shows a
// plain solid banner once an ad is loaded, so that its place on the screen shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is fetched here; the real view requests one from the network.
     */
    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(120, 144, 156));
    }
}
