/*
 * Sets the shadow connectivity manager's active network to Wi-Fi, then mobile EDGE, then mobile
 * LTE, broadcasting CONNECTIVITY_ACTION after each change. It waits for Home's unstable indicator
 * to be hidden on Wi-Fi and LTE and visible on EDGE.
 */
package com.lordera.agent.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * I4: the connectivity broadcasts drive Home's "unstable connection" indicator.
 */
public class MultichannelNetworkStateReceiverTest extends AppTestCase {

    /** The system switches the active network and broadcasts the change. */
    private void switchNetwork(int type, int subType) {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is replaced before the broadcast is sent, so a receiver that reads it
        // on the broadcast sees the new network and not the old one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkChangesShowAndHideUnstableIndicator() {
        HomePageTabActivity home = loginAs(1);
        View indicator = home.findViewById(R.id.unstable_indicator);

        switchNetwork(ConnectivityManager.TYPE_WIFI, 0);
        waitUntil(() -> indicator.getVisibility() == View.GONE);

        // The subtype alone separates the two mobile cases: EDGE must show the indicator, and LTE
        // on the next step must hide it.
        switchNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        waitUntil(() -> indicator.getVisibility() == View.VISIBLE);

        switchNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        waitUntil(() -> indicator.getVisibility() == View.GONE);
    }
}
