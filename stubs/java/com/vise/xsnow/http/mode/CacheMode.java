// Replacement for XSnow's CacheMode (com.vise.xsnow.http.mode): how a GET/POST uses the response
// cache ViseHttp keeps in memory.
package com.vise.xsnow.http.mode;

public enum CacheMode {
    /** Network only. */
    ONLY_REMOTE,
    /** A fresh cached response if there is one, else the network. */
    FIRST_CACHE,
    /** A fresh cached response first if there is one, then the network's. */
    CACHE_AND_REMOTE
}
