/*
 * Shows connection-error alerts inside a view and sends requests whose results are not used.
 * showConnectionError picks one of two fixed messages by asking the connectivity service whether
 * any network is connected, then hands it to SnackbarHelper. showNetworkError delegates to it with
 * a black alert layout. enqueueRequest posts the parameters through a CookieRequest on a new
 * Volley queue.
 */
package com.prinerio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.prinerio.R;
import com.prinerio.StApplication;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.network.CookieRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class NetworkErrors {
    public static void showNetworkError(View view, VolleyError error) {
        // Views that are not ViewGroups are ignored, since the alert needs a container.
        if (view instanceof ViewGroup) {
            showConnectionError(view, error, R.layout.snackbar_alert_black);
        }
    }

    public static void showConnectionError(View view, VolleyError error, int alertLayoutRes) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            String errorMsg = "The server is unreachable at present. Please try again later. Sorry for any inconvenience.";

            ConnectivityManager connmanager = (ConnectivityManager) viewGroup.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connmanager.getActiveNetworkInfo();
            // No active network, or one that is not connected, selects the offline message.
            // Otherwise the failure is put down to the server.
            if (networkInfo == null || !networkInfo.isConnected()) {
                errorMsg = "No Internet connection detected on your mobile device. Please turn on your WIFI or cellular data connection.";
            }

            SnackbarHelper.showAlert(viewGroup, errorMsg);
        }
    }

    public static void enqueueRequest(Map<String, String> params, String requestUrl) {
        // A new request queue is created on every call, and both listeners are empty, so callers
        // get no response or error back.
        Volley.newRequestQueue(StApplication.appContext).add(new CookieRequest(requestUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ));
    }
}
