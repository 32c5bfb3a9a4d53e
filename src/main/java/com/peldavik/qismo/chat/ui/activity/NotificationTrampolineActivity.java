package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lordera.agent.service.ChatNotification;
import com.peldavik.qismo.chat.service.ChatMultichannelNotification;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Target of a chat notification tap from Android 12 on, where a notification may no longer start
 * an activity through a broadcast receiver. It does what ChatMultichannelNotification does for the
 * broadcast: fetches the room of the comment and opens it on top of the home screen (or only the
 * home screen when the room was removed or resolved), then closes itself.
 */
public class NotificationTrampolineActivity extends AppCompatActivity {

    private static final String EXTRA_COMMENT = "data";

    private Subscription subscription;

    public static Intent generateIntent(Context context, PeldavikComment comment) {
        return new Intent(context, NotificationTrampolineActivity.class)
                .putExtra(EXTRA_COMMENT, comment)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PeldavikComment comment = getIntent().getParcelableExtra(EXTRA_COMMENT);
        if (comment == null) {
            finish();
            return;
        }

        ChatMultichannelNotification notification = new ChatMultichannelNotification();
        subscription = PeldavikApi.getInstance().getChatRoomInfo(comment.getRoomId())
                .map(room -> notification.getChatRoomActivity(this,
                        ChatNotification.checkMessageRemoved(room) ? null : room))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatIntent -> {
                    notification.startChatRoomActivity(this, chatIntent);
                    finish();
                }, throwable -> {
                    Toast.makeText(getApplicationContext(), throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) subscription.unsubscribe();
    }
}
