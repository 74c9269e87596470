// Stand-in for com.inappertising.ads.ad.models.InterstitialAd of the inappertising ad SDK (served
// by no registry): the interstitial an Interstitial.InterstitialListener is told about. The
// stand-in SDK never has one, so no instance is ever made.
package com.inappertising.ads.ad.models;

public class InterstitialAd {

    private InterstitialAd() {
    }
}
