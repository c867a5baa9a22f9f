/*
 * Keeps one lazily created java.net.CookieManager; setCookie first empties its store, then adds
 * only the first cookie parsed from the header text, under a null URI.
 */
package com.prinerio.util;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;

public class CookieUtils {
    private static CookieManager cookieManager;

    public static List<HttpCookie> getCookies() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
        return cookieManager.getCookieStore().getCookies();
    }

    public static void setCookie(String cookieText) {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
        cookieManager.getCookieStore().removeAll();
        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieText).get(0));
    }
}
