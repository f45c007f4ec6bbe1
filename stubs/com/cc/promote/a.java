// Stand-in for the promotion/ad library's banner, under the short name the app calls it by (an ad
// service that cannot be had here); a() destroys the banner, which holds nothing.
package com.cc.promote;

public class a {
    public void a() {
    }
}
