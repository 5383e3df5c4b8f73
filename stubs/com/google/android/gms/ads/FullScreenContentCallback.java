// Stand-in for Google Mobile Ads' FullScreenContentCallback (an ad service, not rebuilt here).
package com.google.android.gms.ads;

/**
 * Only the dismiss hook exists here; the library class also has shown, failed-to-show, impression
 * and click hooks.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
