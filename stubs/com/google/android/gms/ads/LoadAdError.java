package com.google.android.gms.ads;

/** Stand-in for the AdMob load error that AdListener.onAdFailedToLoad takes. */
public class LoadAdError {
}
