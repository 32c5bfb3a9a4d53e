package com.lordera.agent.util.remote;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lordera.agent.data.model.event.ConnectionEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Judges the quality of the active connection. Each check posts a {@link ConnectionEvent} so the
 * screens can show or hide their "unstable connection" indicator, and returns the same answer.
 */
public class ConnectivityUtils {

    /**
     * Upstream estimate, in kbps, below which an upload counts as slow.
     */
    private static final int MIN_UPLOAD_KBPS = 128;

    private final Application application;

    public ConnectivityUtils(Application application) {
        this.application = application;
    }

    /**
     * Connected through Wi-Fi, Ethernet or a mobile network of 3G speed or better.
     */
    public boolean isConnectedFast() {
        NetworkInfo info = getNetworkInfo();
        boolean isFast = info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
        EventBus.getDefault().post(new ConnectionEvent(isFast));
        return isFast;
    }

    /**
     * Like isConnectedFast, but where the system has an upstream bandwidth estimate for the active
     * network, that estimate decides.
     */
    public boolean isUploadedFast() {
        NetworkInfo info = getNetworkInfo();
        boolean isFast = info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
        if (isFast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = getConnectivityManager();
            Network network = manager != null ? manager.getActiveNetwork() : null;
            NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            if (capabilities != null && capabilities.getLinkUpstreamBandwidthKbps() > 0) {
                isFast = capabilities.getLinkUpstreamBandwidthKbps() >= MIN_UPLOAD_KBPS;
            }
        }
        EventBus.getDefault().post(new ConnectionEvent(isFast));
        return isFast;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * 2G technologies (GPRS, EDGE, CDMA, 1xRTT, iDEN) are slow; 3G and later are fast. An unknown
     * mobile technology counts as slow.
     */
    @SuppressWarnings("deprecation")
    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }
}
