// Stand-in for the promotion/ad library's set-up entry, under the short names the app calls it by
// (an ad service that cannot be had here): it takes the tracking ids and starts nothing.
package com.cc.promote;

public class c {
    public static void a(a config) {
    }

    public static class a {
        public a a(String trackingId, String secondTrackingId) {
            return this;
        }
    }
}
