/*
 * Keeps the chat backend's push token in step with Firebase Cloud Messaging and forwards incoming
 * pushes to PeldavikFirebaseService. registerDeviceToken needs a user already set up in
 * PeldavikCore. When a token is stored, it deletes that token from Firebase first, unregisters it
 * from the backend and then fetches and registers a new one. If the delete fails, the old token is
 * registered again. Failures are reported through ChatMultichannel's device-token error event.
 */
package com.peldavik.qismo.chat.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.service.PeldavikFirebaseService;
import com.peldavik.sdk.chat.core.PeldavikCore;

public class FirebaseService extends FirebaseMessagingService {

    public static void registerDeviceToken() {
        if (!PeldavikCore.hasSetupUser()) {
            onNotRegister("need setup user");
            return;
        }

        final String token = PeldavikCore.getFcmToken();
        if (token != null) {
            // The old token is removed from the backend only after Firebase confirms the delete,
            // so the backend is never left without the token Firebase still uses.
            FirebaseMessaging.getInstance().deleteToken().addOnSuccessListener(task -> {
                PeldavikCore.removeDeviceToken(token);
                getTokenFcm();
            }).addOnFailureListener(error -> {
                PeldavikCore.registerDeviceToken(token);
            });
        } else {
            getTokenFcm();
        }

    }

    private static void getTokenFcm() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task or a null token is reported as a registration error and is not retried
            // here.
            if (task.isSuccessful() && task.getResult() != null) {
                PeldavikCore.registerDeviceToken(task.getResult());
            }else { onNotRegister("error get firebase token"); }
        });
    }

    public static void removeDeviceToken() {
        final String token = PeldavikCore.getFcmToken();
        if (token != null) PeldavikCore.removeDeviceToken(token);
    }

    private static void onNotRegister(String error) {
        ChatMultichannel.getInstance().onErrorRegisterDeviceTokenEvent(
                error,
                ChatMultichannel.getLineCode(FirebaseService.class));
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when it rotates the token; the new token is registered straight
        // away, with no user-setup check.
        PeldavikCore.registerDeviceToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PeldavikFirebaseService.handleMessageReceived(remoteMessage);
    }
}
