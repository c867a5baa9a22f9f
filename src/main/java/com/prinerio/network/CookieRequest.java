/*
 * Form-encoded POST string request to the backend that carries the session cookie both ways.
 * getHeaders attaches every stored cookie to the outgoing call, and parseNetworkResponse saves any
 * Set-Cookie value before the superclass turns the body into a string.
 */
package com.prinerio.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.prinerio.StApplication;
import com.prinerio.util.CookieUtils;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CookieRequest extends StringRequest {
    private final Map<String, String> params;
    private final String setCookieHeader = "Set-Cookie";

    public CookieRequest(String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, StApplication.backendUrl + url, listener, errorListener);

        this.params = params;

        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Map<String, String> headers = response.headers;

        for (String key : headers.keySet()) {
            // The match is case-sensitive, and the map keeps one value per key, so at most one
            // cookie string is stored per response.
            if (Objects.equals(key, setCookieHeader)) {
                // store the received cookie
                CookieUtils.setCookie(headers.get(key));
            }
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on each call; with no stored cookies it stays empty and no Cookie
        // header is sent.
        Map headers = new HashMap();

        // add cookie information
        List<HttpCookie> arr = CookieUtils.getCookies();
        if (arr.size() > 0) {
            headers.put("Cookie", TextUtils.join(";", arr));
        }

        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return this.params;
    }
}
