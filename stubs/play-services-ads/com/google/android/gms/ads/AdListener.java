// Stand-in for Google Play services ads (an ad service, not rebuilt here): the listener type the
// app subclasses. No ad is ever loaded, so onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
