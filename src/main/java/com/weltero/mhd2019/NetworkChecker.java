/*
 * Answers from static state: setContext must run before isConnected, which asks
 * ConnectivityManager for the active network and reports true only when one exists and is
 * connected.
 */
package com.weltero.mhd2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network
 */
public class NetworkChecker
{
    private static Context context;

    public static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
