/*
 * Builds the app-wide service objects once from the Application and hands them out through
 * package-private getters. The constructor creates the user, chat room and multichannel
 * repositories, the connectivity helper and the filter handler. The filter handler is given the
 * same chat room repository instance, so filtering and room data share one object. Last, the
 * constructor registers a network state receiver on the application context, so each construction
 * adds one more registration.
 */
package com.lordera.agent;

import android.app.Application;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.lordera.agent.data.datastore.local.SharedPrefFilter;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.data.repository.impl.ChatRoomRepositoryImpl;
import com.lordera.agent.data.repository.impl.MultichannelRepositoryImpl;
import com.lordera.agent.data.repository.impl.UserRepositoryImpl;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.handler.filter.FilterHandler;
import com.lordera.agent.service.MultichannelNetworkStateReceiver;
import com.lordera.agent.util.remote.ConnectivityUtils;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION;

class AppComponent {

    private final UserRepository userRepository;
    private final ChatRoomRepository chatRoomRepository;
    private final MultichannelRepository multichannelRepository;
    private final ConnectivityUtils connectivityUtils;
    private final FilterHandler filterHandler;

    AppComponent(Application application) {
        this.userRepository = new UserRepositoryImpl(application);
        // The chat room repository has to be assigned before the filter handler is built, because
        // the handler reuses this exact instance rather than making its own.
        this.chatRoomRepository = new ChatRoomRepositoryImpl();
        this.multichannelRepository = new MultichannelRepositoryImpl();
        this.connectivityUtils = new ConnectivityUtils(application);
        this.filterHandler = new ChatFilterHandler(chatRoomRepository,new SharedPrefFilter(application));
        // Registration runs last, after every field is set, and goes through the Application, so
        // the receiver is tied to the application context rather than to any Activity.
        registerReceiver(application);

    }

    private void registerReceiver(Application application) {
        // One filter covers general connectivity changes, Wi-Fi on/off changes and Wi-Fi
        // connection changes, so the single receiver hears all three kinds of broadcast.
        IntentFilter intent = new IntentFilter();
        intent.addAction(CONNECTIVITY_ACTION);
        intent.addAction(WIFI_STATE_CHANGED_ACTION);
        intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        application.registerReceiver(new MultichannelNetworkStateReceiver(), intent);
    }

    UserRepository getUserRepository() {
        return userRepository;
    }

    ChatRoomRepository getChatRoomRepository() {
        return chatRoomRepository;
    }

    MultichannelRepository getMultichannelRepository() {
        return multichannelRepository;
    }

    ConnectivityUtils getConnectivityUtils() {
        return connectivityUtils;
    }

    FilterHandler getFilterHandler() {
        return filterHandler;
    }

}
