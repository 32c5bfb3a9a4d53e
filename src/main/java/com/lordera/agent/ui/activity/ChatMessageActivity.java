/*
 * Base screen for one chat room, extended by concrete chat screens that supply the layout,
 * toolbar, message fragment, room lookup and target classes. onCreate runs a fixed order: inflate,
 * find views, cache the toolbar and fragment, install the action bar, then resolve the room data.
 * If the room is not yet usable, it is fetched through callChatRoom first. onDataReady then fills
 * the title and avatar and attaches the fragment. The peldavikChatRoom field is shared by every
 * step, is saved into the instance state, and is handed to the fragment as arguments. While
 * visible, the screen also listens for unauthorized events and shows a dialog for them.
 */
package com.lordera.agent.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordera.agent.R;
import com.lordera.agent.common.Action;
import com.lordera.agent.presenter.ChatMessagePresenter;
import com.lordera.agent.service.MultichanneAudioNotification;
import com.lordera.agent.ui.base.BaseInterface;
import com.lordera.agent.ui.common.RemoveRoom;
import com.lordera.agent.ui.fragment.ChatMessageFragment;
import com.lordera.agent.util.content.audio.AndroidAudioConverter;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

public abstract class ChatMessageActivity extends AppCompatActivity implements BaseInterface.ActivityInterface,
        RemoveRoom, ChatMessageFragment.LoadMessageListener, UnauthorizedUtils.Listener {

    /**
     * Room shown by this screen. If it is still null, or has no options when onCreate reaches
     * setData, the room is loaded through callChatRoom before anything uses it.
     */
    protected PeldavikChatRoom peldavikChatRoom;

    private ChatMessageFragment messageFragment;

    private Toolbar toolbar;

    /**
     * The order matters. loadView must fill the toolbar and fragment fields before setToolbar and
     * initView use them. setData comes last because onDataReady writes to the action bar and
     * attaches the fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initComponent(savedInstanceState);
        findView();
        loadView();
        setToolbar();
        initView();
        listener();
        setData(savedInstanceState);
    }

    private void setToolbar(){
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        getSupportActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_default_avatar));
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        // The audio converter is loaded only below Android Q (API 29). A load failure is only
        // logged, so the screen still opens.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            AndroidAudioConverter.load(getApplication(), new AndroidAudioConverter.ILoadCallback() {
                @Override public void onSuccess() {}
                @Override public void onFailure(Exception e) {
                    Log.e(ChatMessageActivity.class.getSimpleName(), e.getMessage());
                }
            });
    }

    private void setData(Bundle savedInstanceState){
        // A room with null options counts as incomplete and is refetched. The callback stores the
        // fetched room before onDataReady reads it.
        if(peldavikChatRoom == null || peldavikChatRoom.getOptions() == null)
            callChatRoom(chatRoom -> {
                peldavikChatRoom = chatRoom;
                onDataReady(savedInstanceState);
            });
        else
            onDataReady(savedInstanceState);
    }

    private void loadView() {
        toolbar = getToolbar();
        messageFragment = getMessageFragment();
    }

    public void initView() {
        toolbar.setOnClickListener(v->{
            if(isButtonActivated())
                setIntentActivity();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getSupportFragmentManager().beginTransaction().remove(messageFragment);
        if (peldavikChatRoom != null) {
            long id;
            // If reading the id throws, the saved id falls back to 0 while the room object itself
            // is still saved under "chatRoom".
            try {
                id = peldavikChatRoom.getId();
            } catch (Throwable e) {
                e.printStackTrace();
                id = 0L;
            }
            outState.putLong("id", id);
            outState.putParcelable("chatRoom", peldavikChatRoom);
        }
    }

    private void setFragment(Bundle savedInstanceState) {
        // The fragment is only added on a fresh start. After a recreation the fragment manager
        // re-adds the tagged fragment by itself.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putLong("id", peldavikChatRoom.getId());
            bundle.putParcelable("chatRoom", peldavikChatRoom);

            messageFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(getContainerMessage(), messageFragment, ChatMessageFragment.class.getName())
                    .commit();
        }
        // The remove-room callback is wired on both paths, so isRemoved reaches this activity
        // after a recreation as well.
        messageFragment.setRemoveRoom(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setTextDetail(String detail){
        toolbar.setSubtitle(detail);
    }

    @Override
    public void onBackPressed() {
        // A newly begun transaction holds no operations, so the outcome rests on hideAttachment.
        // If it closed an open attachment panel, the back press stops there. Otherwise the
        // fragment is detached and the activity goes back.
        if(!hideAttachment() && getSupportFragmentManager().beginTransaction().isEmpty()){
            ChatMessageFragment fragment = (ChatMessageFragment)
                    getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.class.getName());
            if(fragment != null) fragment.detachFragment();
            super.onBackPressed();
        }
    }

    public boolean hideAttachment(){
        // A missing fragment (a null dereference) or a fragment of another type is caught and
        // reported as false, so back navigation still proceeds.
        try{
            ChatMessageFragment fragment = (ChatMessageFragment)
                    getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.class.getName());
            return fragment.hideAttachment();
        }catch (Exception e){
            Log.e(ChatMessageActivity.class.getName(), "hideAttachment: " + e.getMessage());
            return false;
        }
    }

    public ChatMessageFragment.LoadMessageListener getProgressListener() {
        return this;
    }

    @Override
    public void isRemoved(){
        isRemoveRoom();
    }

    /**
     * Runs only once peldavikChatRoom is set. The default avatar icon stays until the remote
     * avatar has loaded and replaces it.
     */
    private void onDataReady(Bundle savedInstanceState){
        Objects.requireNonNull(getSupportActionBar()).setTitle(TextUtils.capitalize(peldavikChatRoom.getName(), TextUtils.Config.CAPITALIZE_FIRST));

        ImageManager.renderToolbarAvatar(this, peldavikChatRoom.getAvatarUrl(), new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                getSupportActionBar().setIcon(resource);
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}
        });
        setFragment(savedInstanceState);
    }

    public abstract <P extends ChatMessagePresenter> P createOrGetPresenter();

    protected abstract ChatMessageFragment getMessageFragment();

    protected abstract Toolbar getToolbar();

    protected abstract void setIntentActivity();

    protected abstract Class getMessageClass();

    protected abstract boolean isButtonActivated();

    protected abstract void listener();

    protected abstract void callChatRoom(Action<PeldavikChatRoom> onSuccess);

    protected abstract void isRemoveRoom();

    protected abstract int getContainerMessage();

    @Override
    public Activity getViewClass() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cached field can be null, for example after a recreation. In that case the visible
        // fragment with the shared tag is recovered so that results still reach it.
        if (messageFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.class.getName());
            if (fragment != null && fragment.isVisible() && fragment instanceof ChatMessageFragment) {
                messageFragment = (ChatMessageFragment) fragment;
            }
        }

        if (messageFragment != null) {
            messageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The unauthorized listener is active from onResume until onStop. The audio notification opens
     * this screen's class.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MultichanneAudioNotification.setMessageClassComponent(getMessageClass());
        UnauthorizedUtils.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnauthorizedUtils.unRegister(this);
    }

    @Subscribe
    @Override
    public void onUnauthorized(UnauthorizedUtils.UnauthorizedEvent event) {
        // EventBus by default delivers on the posting thread, so the dialog is moved to the UI
        // thread.
        PeldavikAndroidUtil.runOnUIThread(() -> UnauthorizedUtils.openDialog(this, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow goes through onBackPressed, so the attachment check above also
        // applies to it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
