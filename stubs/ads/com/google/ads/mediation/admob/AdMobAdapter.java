// Stand-in for Google's ads SDK (not served to this machine): the AdMob adapter class, named
// only as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
