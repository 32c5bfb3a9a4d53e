/*
 * Lets the user review a batch of picked files before sending them to a chat room, attach a
 * caption to each, add more from the camera or gallery, or delete some. dataList is the single
 * source for a full-size ViewPager and a thumbnail RecyclerView. It holds at most 30 entries, and
 * its last entry is a placeholder whose path is "add image" and which opens the add dialog. Picker
 * and camera results remove that placeholder, append the new paths and put the placeholder back.
 * The send button returns the real paths and their captions as two parallel lists in the result
 * intent.
 */
package com.lordera.agent.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordera.agent.R;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.image.ImageToSend;
import com.lordera.agent.ui.adapter.ImagePagerAdapter;
import com.lordera.agent.ui.adapter.ImagePreviewAdapter;
import com.lordera.agent.ui.dialog.CustomUploadImageDialog;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Subscription;

public class ImageMessageActivity extends AppCompatActivity implements
        ImagePagerAdapter.ImagePagerListener, ImagePreviewAdapter.ImagePreviewListener,
        CustomUploadImageDialog.ViewImageUploadDialog, PeldavikPermissionsUtil.PermissionCallbacks {

    /**
     * Request code that identifies the camera result in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE  = 11;

    private Toolbar toolbar;

    private EditText etComment;

    private ImageView ivSend;

    private RecyclerView rvImage;

    private ViewPager imageContainer;

    private ImagePreviewAdapter adapter ;

    private ImagePagerAdapter pagerAdapter;

    /**
     * Shared by both adapters and the caption watcher. Positions in the pager, the thumbnails and
     * this list must stay equal, so every change is followed by a refresh of both adapters.
     */
    private final List<ImageToSend> dataList = new ArrayList<>();

    private Subscription subcritionCompreedImage;

    private PeldavikChatRoom chatRoom;

    private CustomUploadImageDialog imageDialog;

    private DisplayMetrics displayMetrics;

    /**
     * Path of the file handed to the camera. The capture result carries no path, so it is kept
     * here until onActivityResult compresses it.
     */
    private String imageFilePath = "";

    /**
     * Passed on to both adapters, taken from the "IMG" extra, and 0 when the extra is missing.
     */
    private int sourceRequestCode;

    /**
     * The "IMG" key carries the request code here, but in the result intent the same key carries
     * the caption list.
     */
    public static Intent generateIntent(Context context, PeldavikChatRoom chatRoom, int sourceRequestCode, String[] data){
        Intent intent = new Intent(context, ImageMessageActivity.class);
        intent.putExtra("chatRoom", chatRoom);
        intent.putExtra("IMG", sourceRequestCode);
        intent.putExtra("data", data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_message);
        initComponent();
        findView();
        setToolbar();
        setRoomData();
        listener();
    }

    private void findView(){
        toolbar = findViewById(R.id.toolbar);
        etComment = findViewById(R.id.field_message);
        ivSend = findViewById(R.id.iv_send);
        imageContainer = findViewById(R.id.image_container);
        rvImage = findViewById(R.id.rv_image_prev);
    }

    private void setToolbar(){
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        getSupportActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_default_avatar));
    }

    private void initComponent(){
        Intent i = getIntent();
        if(i != null){
            chatRoom = i.getParcelableExtra("chatRoom");
            sourceRequestCode = i.getIntExtra("IMG", 0);
            String[] data = i.getStringArrayExtra("data");
            if(data == null) return;
            // Each incoming path gets an id equal to its 1-based position. With null data the
            // method returns early, and the metrics and dialog below are never set up.
            for (String s: data) {
                ImageToSend toSend = new ImageToSend();
                toSend.setPath(s);
                addToList(toSend);
            }
            // trailing placeholder item that opens the add-image dialog
            if(dataList.size() < 30){
                ImageToSend toSend = new ImageToSend();
                toSend.setPath("add image");
                addToList(toSend);
            }
        }

        // The screen width is read once and passed to both adapters to size their items.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        imageDialog = new CustomUploadImageDialog(this, this);
    }

    /**
     * Ids are 1-based list positions at insertion time, so {"a", "b"} get ids 1 and 2. Ids are not
     * renumbered after a delete.
     */
    private void addToList(ImageToSend toSend){
        toSend.setId(dataList.size() + 1);
        dataList.add(toSend);
    }

    public void setRoomData(){
        Objects.requireNonNull(getSupportActionBar()).setTitle(chatRoom.getName());

        ImageManager.renderToolbarAvatar(this, chatRoom.getAvatarUrl(), new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                getSupportActionBar().setIcon(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    private void listener(){
        etComment.addTextChangedListener(new TextWatcher());
        ivSend.setOnClickListener(v->{
            Intent intent = new Intent();
            ArrayList<String> arrayList = new ArrayList<>();
            ArrayList<String> cap = new ArrayList<>();

            // The placeholder is skipped, so the two lists have equal length and the same order:
            // caption i belongs to path i.
            for (ImageToSend toSend:dataList){
                if (!toSend.getPath().equals("add image")){
                    arrayList.add(toSend.getPath());
                    cap.add(toSend.getCaption());
                }
            }
            intent.putStringArrayListExtra("data", arrayList);
            intent.putStringArrayListExtra("IMG", cap);
            setResult(RESULT_OK, intent);
            finish();
        });

        // When the page changes, the comment field loads that item's caption and the thumbnail
        // strip follows.
        imageContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // setText fires the TextWatcher, which writes the same caption back to the new
                // current item, so no caption is lost by switching pages.
                etComment.setText(dataList.get(position).getCaption());
                if(adapter != null)
                    adapter.clearSelected(position);
                rvImage.smoothScrollToPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPagerAdapter();

        // The MIME type of the first entry decides the layout. For example, "x/pic.jpg" gives
        // "jpg", and then "image/jpeg". A path with no dot gives the whole path as the extension.
        // An empty list throws and resets ext to "".
        String ext = "";
        try {
            ext = dataList.get(0).getPath()
                    .substring((dataList.get(0).getPath().lastIndexOf('.') + 1));
            String mimeType =  MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(ext);
            ext = mimeType;
        }catch (Exception e){
            e.printStackTrace();
            ext = "";
        }

        // The thumbnail strip is set up only for images and only once. Later onResume calls just
        // refresh the pager.
        if(ext != null && ext.contains("image") && adapter == null){
            setupRvImage();
        }else if(adapter == null){
            rvImage.setVisibility(View.GONE);
            ViewGroup layout = findViewById(R.id.message_box);
            final int scale = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66,
                    getResources().getDisplayMetrics()));

            RelativeLayout.LayoutParams chatBoxLayoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            RelativeLayout.LayoutParams imageContainerLayoutParams = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();

            chatBoxLayoutParams.setMargins(0, 0, 0, 0);
            imageContainerLayoutParams.setMargins(0, 0,0, scale);

            chatBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            layout.setLayoutParams(chatBoxLayoutParams);
            imageContainer.setLayoutParams(imageContainerLayoutParams);
        }

    }

    private void setupRvImage(){
        adapter = new ImagePreviewAdapter
                (this, this, dataList, sourceRequestCode, displayMetrics.widthPixels);
        rvImage.setHasFixedSize(true);
        rvImage.setItemAnimator(null);
        rvImage.setAnimation(null);
        rvImage.setAdapter(adapter);
    }

    /**
     * The pager adapter is created once, and later calls notify it of changes. It is reattached
     * each time so the ViewPager reloads its pages from dataList.
     */
    private void setPagerAdapter(){
        if(pagerAdapter == null)
            pagerAdapter = new ImagePagerAdapter(this, this, dataList, sourceRequestCode, displayMetrics.widthPixels);
        else
            pagerAdapter.notifyDataSetChanged();
        imageContainer.setAdapter(pagerAdapter);
    }

    @Override
    public void onItemClick(int position) {
        // The thumbnail adapter is created lazily here too, in case a pager item is clicked before
        // onResume built it.
        if(adapter == null)
            setupRvImage();

        adapter.clearOtherSelected(position);
        rvImage.scrollToPosition(position);
    }

    @Override
    public void onImagePreviewClick(int position) {
        imageContainer.setCurrentItem(position);
    }

    @Override
    public void onAddImage() {
        imageDialog.show();
    }

    @Override
    public void onItemDelete(int position) {
        // The removal comes first. If the removed entry was the placeholder or the last real item,
        // a new placeholder is appended so adding stays possible.
        dataList.remove(position);
        if(!dataList.get(dataList.size()-1).getPath().equals("add image")){
            ImageToSend toSend = new ImageToSend();
            toSend.setPath("add image");
            addToList(toSend);
        }

        // One remaining entry is only the placeholder, so the screen is left through back
        // navigation. Otherwise the selection moves to the previous item, or stays at 0 when the
        // first was deleted.
        if(dataList.size() > 1){
            adapter.notifyDataSetChanged();
            setPagerAdapter();
            if(adapter.getSelectedPosition() == position){
                if(position > 0)
                    setCurrentPosition(position-1);
                else if(position == 0)
                    setCurrentPosition(position);
            }
        }else {
            onBackPressed();
        }
    }

    @Override
    public void onClickCameraDialog() {
        if (PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
            openCamera();
        } else {
            requestCameraPermission();
        }
        imageDialog.dismiss();
    }

    @Override
    public void onClickGalleryDialog() {
        if (PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            pickImage();
        } else {
            requestFilePermission();
        }

        imageDialog.dismiss();
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getApplication().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = PeldavikImageUtil.createImageFile();
                // The path is kept only when the file was created. On IOException a toast is shown
                // and no capture starts.
                imageFilePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                Toast.makeText(getApplication(), "Failed to write temporary picture!", Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {
                // The camera writes to a content URI from FileProvider, built with the authority
                // stored in SharedPreferencesAuthority, not to a raw file path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getApplication(),
                                new SharedPreferencesAuthority(this).getProviderAuthorities()
                                , photoFile));
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
            }

        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    private void pickImage() {
        // dataList includes the placeholder, so 31 minus its size is the number of images still
        // allowed out of 30. For example, 4 images plus the placeholder give 5 entries, so 26 more
        // can be picked.
        MultichannelFileUtils.pickMedia(this, 31 - dataList.size(), false);
    }

    private void requestCameraPermission() {
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
            // Request code 128 identifies the camera permission request.
            PeldavikPermissionsUtil.requestPermissions(this,
                    getString(R.string.peldavik_permission_request_title),
                    128, PeldavikPermissionsUtil.CAMERA_PERMISSION);
        }
    }

    private void requestFilePermission() {
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            // Request code 2 identifies the file permission request.
            PeldavikPermissionsUtil.requestPermissions(this,
                    getString(R.string.peldavik_permission_request_title),
                    2, PeldavikPermissionsUtil.FILE_PERMISSION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(data != null && requestCode == MultichannelFileUtils.REQUEST_CODE_PHOTO){
                ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                // An empty or missing selection adds nothing and only reselects the current
                // thumbnail.
                if(photos == null || photos.size() == 0){
                    setCurrentPosition(adapter.getSelectedPosition());
                    return;
                }

                // The placeholder is removed before appending, so new items follow the last real
                // image. Paths beyond a list size of 30 are dropped silently.
                setImageToAdd();
                for (String s:photos) {
                    if(photos.size() > 0){
                        if(dataList.size() < 30) {
                            ImageToSend toSend = new ImageToSend();
                            toSend.setPath(s);
                            addToList(toSend);
                        }
                    }
                }
                setToList();
            }else if (requestCode == REQUEST_CODE_TAKE_PICTURE){
                // A photo is added only while fewer than 30 entries exist. Compression runs
                // asynchronously, and the compressed file's path is added in the callback, not the
                // original file's.
                if(dataList.size() < 30){
                    setImageToAdd();
                    // Kept so that onDestroy can unsubscribe and stop the callback from touching a
                    // destroyed screen.
                    subcritionCompreedImage = PeldavikImageUtil.compressImage(new File(imageFilePath),
                            file -> {
                                ImageToSend toSend = new ImageToSend();
                                toSend.setPath(file.getAbsolutePath());
                                addToList(toSend);
                                setToList();
                            });
                }
            }
        }
    }

    /**
     * The last entry is removed only when it is the placeholder, and the pager is refreshed right
     * away so it never shows a stale slot.
     */
    private void setImageToAdd(){
        if(dataList.size() < 31 && dataList.get(dataList.size() - 1)
                .getPath().equals("add image")){
            dataList.remove(dataList.size() - 1);
            setPagerAdapter();
        }
    }

    /**
     * The placeholder is put back unless the last entry already is one or the list is at 31.
     * Otherwise the "Max image selected" toast is shown. In both cases both adapters refresh and
     * the selection jumps to the last entry.
     */
    private void setToList(){
        if(dataList.size() < 31 && !dataList.get(dataList.size() - 1)
                .getPath().equals("add image")){
            ImageToSend toSend = new ImageToSend();
            toSend.setPath("add image");
            addToList(toSend);
        }else{
            Toast.makeText(this, "Max image selected", Toast.LENGTH_SHORT).show();
        }

        adapter.notifyDataSetChanged();
        setPagerAdapter();
        setCurrentPosition(dataList.size()-1);
    }

    private void setCurrentPosition(int position){
        // The jump is posted with a 200 ms delay on the pager, so it runs after the current
        // callback and the refresh calls made just before it have returned.
        imageContainer.postDelayed(() -> {
            adapter.clearSelected(position);
            rvImage.scrollToPosition(position);
            imageContainer.setCurrentItem(position);
        }, 200);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A subscription exists only after a camera capture has been compressed or is being
        // compressed.
        if(subcritionCompreedImage != null)
            subcritionCompreedImage.unsubscribe();
    }

    /**
     * Every edit is stored as the caption of the page currently shown, so captions always follow
     * the pager position, including the placeholder's page.
     */
    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            dataList.get(imageContainer.getCurrentItem()).setCaption(s.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like back, which discards the batch without setting a result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
