package com.prinerio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.prinerio.AppResources;
import com.prinerio.StApplication;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.network.CookieRequest;
import com.a.a.u;
import com.a.a.p;
import com.a.a.a.m;

import java.util.Map;

public class NetworkErrors {
    public static void showNetworkError(View view, u error) {
        if (view instanceof ViewGroup) {
            showConnectionError((ViewGroup) view, error, AppResources.layout.snackbar_alert_black);
        }
    }

    /**
     * The message depends only on current connectivity, not on the error passed in.
     */
    public static void showConnectionError(View view, u error, int alertLayoutRes) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            String errorMsg = "The server is unreachable at present. Please try again later. Sorry for any inconvenience.";

            ConnectivityManager connmanager = (ConnectivityManager) viewGroup.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connmanager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            if (networkInfo == null || !networkInfo.isConnected()) {
                errorMsg = "No Internet connection detected on your mobile device. Please turn on your WIFI or cellular data connection.";
            }

            SnackbarHelper.showAlert(viewGroup, errorMsg);
        }
    }

    /**
     * Nothing is done with the response or the error, since both listeners are empty.
     */
    public static void enqueueRequest(Map<String, String> jsonParams, String requestUrl) {
        m.a(StApplication.appContext).a(new CookieRequest(requestUrl, jsonParams,
                new p.b_2<String>() {
                    @Override
                    public void a(String response) {

                    }
                },
                new p.a_2() {
                    @Override
                    public void a(u error) {

                    }
                }
        ));
    }
}
