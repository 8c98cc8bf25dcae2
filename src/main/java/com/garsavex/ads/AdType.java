package com.garsavex.ads;

public enum AdType {
    BANNER,
    INTERSTITIAL
}
