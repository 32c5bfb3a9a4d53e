/*
 * On any broadcast it receives, asks the app's ConnectivityUtils to run its fast-connection check,
 * ignores the result, and does nothing when no helper exists.
 */
package com.lordera.agent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.util.remote.ConnectivityUtils;

public class MultichannelNetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityUtils connection = ChatMultichannel.getInstance().getConnectivity();
		if (connection != null) {
			connection.isConnectedFast();
		}
	}
}
