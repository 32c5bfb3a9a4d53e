/*
 * Shows one contact conversation's messages and opens their attachments. The intent parameter is
 * handed to the presenter, and initView builds the header and adapter settings from it. Each
 * resume and each load-more ask for details from the adapter's last item id, and onConversations
 * feeds the result to the adapter. A message click finds a URL in three steps: a cached local
 * path, then the payload, then the message text. openByType then picks a viewer. Remote files open
 * in a Custom Tab and are remembered, so the next resume can record a matching file in public
 * Downloads as the message's local path.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.contact.conversation.ConversationDataParam;
import com.lordera.agent.handler.AudioHandler;
import com.lordera.agent.handler.JsonParsingHandler;
import com.lordera.agent.ui.activity.ShowImageActivity;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.contact.ContactConversationPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationDetailsAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class ContactConversationActivity extends BaseActivity implements ContactConversationPresenterImpl.ContactConversationView, ConversationDetailsAdapter.OnItemClickListener {
    private ContactConversationPresenterImpl presenter;
    private ImageView ivChannel;
    private TextView tvChannelDeatil, tvOngoingIndicator;
    private RecyclerView rv;
    private LinearLayoutManager layoutManager;
    private ConversationDetailsAdapter adapter;
    /**
     * Holds at most one pending remote open, under two keys. The "conversation_id" key actually
     * stores the message id, and "file_name" stores the last URL segment. openLink fills it, and
     * onResume consumes and clears it.
     */
    private final Map<String, String> curentDownloadFile = new HashMap<>();
    private static final String conversationId = "conversation_id";
    private static final String fileName = "file_name";
    /**
     * One handler is shared by all audio clicks. It is stopped before every open and on destroy,
     * so only one clip plays at a time.
     */
    private AudioHandler audioHandler;

    public ContactConversationActivity() {
    }

    public static void generateIntent(Context context, ConversationDataParam param) {
        Intent i = new Intent(context, ContactConversationActivity.class);
        i.putExtra(ChatConstant.DATA, param);
        context.startActivity(i);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        // The presenter gets its view later, in initView through onAttach, not here.
        presenter = new ContactConversationPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository(), ChatMultichannel.getInstance().getUserRepository());
        // Reverse layout puts position 0 at the bottom edge, which is where messageScrollTo(0)
        // lands on the first page.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        adapter = new ConversationDetailsAdapter(this);
        audioHandler = new AudioHandler(this);
        // The parameter must reach the presenter here, because initView reads channel, status and
        // customer id from it.
        getDataIntent();
    }

    private void getDataIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            ConversationDataParam param = intent.getParcelableExtra(ChatConstant.DATA);
            presenter.setConvesationParam(param);
        }
    }

    @Override
    public void findView() {
        ivChannel = findViewById(R.id.ivChannel);
        tvChannelDeatil = findViewById(R.id.tvChannelDeatil);
        tvOngoingIndicator = findViewById(R.id.tvOngoingIndicator);
        rv = findViewById(R.id.rvConversation);
    }

    @Override
    public void initView() {
        presenter.onAttach(this);
        layoutManager.setStackFromEnd(true);
        rv.setItemAnimator(null);
        rv.setAnimation(null);
        rv.clearAnimation();
        rv.setLayoutManager(layoutManager);
        adapter.setItemListener(this);
        adapter.setStatus(presenter.getConvesationParam().getStatus());
        adapter.setCustomerId(presenter.getConvesationParam().getCustomerId());
        rv.setAdapter(adapter);
        tvChannelDeatil.setText(presenter.getConvesationParam().getChannelName());
        String channelBadge = presenter.getConvesationParam().getChannelBadge();
        if (channelBadge != null && !channelBadge.isEmpty() && channelBadge.startsWith("http") && !channelBadge.toLowerCase().contains("svg")) {
            ImageManager.renderRoomBadge(channelBadge, ivChannel);
        } else {
            ImageManager.setImagePlatform(presenter.getConvesationParam().getChannel(), ivChannel);
        }

        // Only the exact status "resolved" hides the ongoing indicator. Any other status shows it
        // with the ongoing title.
        if (presenter.getConvesationParam().getStatus().equals("resolved")) {
            tvOngoingIndicator.setVisibility(View.GONE);
            Objects.requireNonNull(getSupportActionBar()).setTitle("Resolved Conversations");
        } else {
            tvOngoingIndicator.setVisibility(View.VISIBLE);
            Objects.requireNonNull(getSupportActionBar()).setTitle("Ongoing Conversations");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks for more from the adapter's last item id, the same call that load-more
        // makes.
        presenter.requestContactConversationDetail(adapter.getLastItemId());
        // A non-empty map means a remote attachment was opened before leaving. If its file now
        // exists in Downloads, saveFile stores the path. Any parse failure is printed, and the
        // entry is cleared either way so it is checked only once.
        if (!curentDownloadFile.isEmpty()) {
            try {
                saveFile(Long.parseLong(Objects.requireNonNull(curentDownloadFile.get(conversationId))), curentDownloadFile.get(fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
            curentDownloadFile.clear();
        }
    }

    private void saveFile(long id, String name) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + name;
        File file = new File(path);
        if (file.exists()) {
            // The local path is stored under the conversation id from the param and the message
            // id, and onClick later finds it through getLocalPath.
            PeldavikCore.getDataStore().addOrUpdateLocalPath(presenter.getConvesationParam().getConversationId(), id, file.getAbsolutePath());
        }
    }

    @Override
    public void onConversations(List<PeldavikComment> list) {
        // An empty adapter marks the first page. That page is applied at once and scrolled to
        // position 0. Later pages are applied after 500 ms with no scroll.
        boolean isFirstPage = adapter.getItemCount() == 0;
        rv.postDelayed(() -> {
            adapter.setData(list);
            if (isFirstPage) {
                messageScrollTo(0);
            }
        }, isFirstPage ? 0 : 500);
    }

    private void messageScrollTo(int position) {
        rv.stopScroll();
        // The scroll is posted 100 ms later, after stopScroll, so it runs once the new data has
        // been set.
        rv.postDelayed(() -> layoutManager.scrollToPosition(position), 100);
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors with no message show nothing.
        if (throwable.getLocalizedMessage() != null) {
            Toast.makeText(this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickLoadMore() {
        presenter.requestContactConversationDetail(adapter.getLastItemId());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(PeldavikComment message, PeldavikComment.Type type) {
        String caption = "";
        String url = "";
        // A file stored earlier by saveFile wins over any remote URL, but only while it still
        // exists on disk.
        File localPathFile = PeldavikCore.getDataStore().getLocalPath(message.getId());
        if (localPathFile != null && localPathFile.exists()) {
            url = localPathFile.getAbsolutePath();
        } else {
            JsonParsingHandler jsonParsingHandler = new JsonParsingHandler();
            try {
                // If the payload fails to parse, url stays empty and the message text is tried
                // next.
                url = jsonParsingHandler.getUrlFile(message.getExtraPayload());
                caption = jsonParsingHandler.getCaptionFile(message.getExtraPayload());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (url.isEmpty()) {
                url = getUrlFromAttachment(message.getMessage().trim());
            }
        }

        openByType(message, type, caption, url);

    }

    public String getUrlFromAttachment(String message) {
        int index1 = message.lastIndexOf("[/file]");
        int index2 = message.indexOf(']');
        if (index1 != -1 && index2 != -1) {
            String trim = message.trim();
            return trim.substring(index2 + 1, index1).trim();
        }
        return "";
    }

    private void openByType(PeldavikComment message, PeldavikComment.Type type, String caption, String url) {
        // Stopping audio first means opening any attachment, including another audio, ends the
        // current playback.
        audioHandler.stopMedia();

        switch (type) {
            case LOCATION:
                openMap(message.getLocation().getMapUrl());
                break;
            case VIDEO:
                openVideo(message.getId(), url);
                break;
            case IMAGE:
                openImage(message.getSender(), caption, url);
                break;
            case AUDIO:
                openAudio(message.getId(), url);
                break;
            case FILE:
                openFile(message.getId(), url);
                break;
            default:
                break;
        }
    }

    private void openAudio(long id, String url) {
        if (url.isEmpty()) {
            Toast.makeText(this, "Cannot Open Audio", Toast.LENGTH_SHORT).show();
        } else {
            if (url.startsWith("http")) {
                openLink(id, url);
            } else {
                // Local audio plays in place through the handler, while remote audio goes through
                // openLink like other downloads.
                audioHandler.load(id, url, 0, 0);
            }
        }
    }

    private void openFile(long id, String url) {
        if (url.isEmpty()) {
            Toast.makeText(this, "Cannot Open File", Toast.LENGTH_SHORT).show();
        } else {
            // An https URL containing both "google" and "maps" opens as a map before the generic
            // http branch can send it to a Custom Tab.
            if (url.startsWith("https://") && (url.contains("google") && url.contains("maps"))) {
                openMap(url);
            } else {
                if (url.startsWith("http")) {
                    openLink(id, url);
                } else {
                    // Keeps everything after the last '/'. For example, "a/b.pdf" gives "b.pdf",
                    // and a string with no '/' is kept whole because begin is 0.
                    int begin = url.lastIndexOf('/') + 1;
                    String fileName = url.substring(begin);
                    // From Android N on, local files go through FileProvider. getUriForFile throws
                    // IllegalArgumentException for a file outside the provider's configured paths,
                    // and that case shows a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String intentType = generateIntentType(fileName);
                        File file = new File(url);
                        try {
                            intentProvider(file, intentType);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(this, "Cannot Open File", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Below N, only the file name from url is kept, and the path is rebuilt
                        // under generateFileDirectory.
                        oldIntentMetode(fileName);
                    }


                }
            }

        }
    }

    private void oldIntentMetode(String fileName) {
        //MENGGUNAKAN METODE UNTUK ANDROID SDK 23 (MARSHMALLOW) KEBAWAH
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is looked up in the app's files directory by name, not at the path the click
        // supplied.
        String pathFile = generateFileDirectory() + File.separator + fileName;
        File file1 = new File(pathFile);
        String type = generateIntentType(fileName);
        Uri dataFile = Uri.fromFile(file1);
        intent.setDataAndType(dataFile, type);
        // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooser = Intent.createChooser(intent, "Choose App");
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException err) {
            Toast.makeText(this, "Cannot Find Application to Open File", Toast.LENGTH_LONG).show();
        }
    }

    private String generateFileDirectory() {
        String path;
        // From API 29 the Documents directory comes from MultichannelFileUtils. Earlier versions
        // use a folder named by FILES_PATH at the external storage root.
        if (Build.VERSION.SDK_INT >= 29) {
            path = MultichannelFileUtils.generateDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + File.separator + PeldavikFileUtil.FILES_PATH + File.separator;
        }
        return path;
    }

    /**
     * Maps the extension to a MIME type. For example, "a.docx" gives "application/msword", and an
     * unlisted extension such as "zip" gives "".
     */
    private String generateIntentType(String fileName) {
        String type = "";
        String extarct = PeldavikFileUtil.getExtension(fileName);
        switch (extarct) {
            case "txt":
                type = "text/plain";
                break;
            case "doc":
            case "rtf":
            case "docx":
                type = "application/msword";
                break;
            case "pdf":
                type = "application/pdf";
                break;
            case "xls":
            case "xlsx":
                type = "application/vnd.ms-excel";
                break;
            case "ppt":
            case "pptx":
                type = "application/vnd.ms-powerpoint";
                break;
        }
        return type;
    }

    private void openMap(String mapUrl) {
        try {
            // A missing map app, or any other failure to start the intent, shows the toast.
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            startActivity(intent2);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot Open Locaion", Toast.LENGTH_SHORT).show();
        }
    }

    private void openVideo(long id, String url) {
        // There is no empty check here, so an empty url takes the local branch, and any failure
        // there ends in the toast.
        if (url.startsWith("http")) {
            openLink(id, url);
        } else {
            try {
                File file = new File(url);
                intentProvider(file, "video/*");
            } catch (Exception e) {
                Toast.makeText(this, "Cannot Open Video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void intentProvider(File file, String type) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it must come before addFlags or NEW_TASK would be lost.
        // Read permission lets the viewer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The FileProvider authority is read from shared preferences, and it has to match the
        // provider declared for the app.
        String authorities = new SharedPreferencesAuthority(this).getProviderAuthorities();
        Uri photoURI = FileProvider.getUriForFile(this, authorities, file);
        intent.setDataAndType(photoURI, type);

        PackageManager pm = getPackageManager();
        // The activity is started only when some app can handle the URI and type. Otherwise a
        // toast replaces the launch.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Cannot Open file", Toast.LENGTH_LONG).show();
        }
    }

    private void openImage(String sender, String message, String url) {
        if (url.isEmpty()) {
            Toast.makeText(this, "Cannot Open Image", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ShowImageActivity.class)
                    .putExtra("sender", sender)
                    .putExtra(url.startsWith("http") ? "image_url" : "image", url)
                    .putExtra("message", message);
            startActivity(intent);
        }
    }


    private void openLink(long id, String url) {
        try {
            // The pending entry is recorded before the tab opens, so the next onResume can look
            // for the downloaded file.
            curentDownloadFile.put(conversationId, String.valueOf(id));
            curentDownloadFile.put(fileName, extarctFileName(url));

            CustomTabsIntent customTabsIntent = (new CustomTabsIntent.Builder()).setShowTitle(true).build();
            customTabsIntent.launchUrl(this, Uri.parse(url));


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "No Apps found to handle files", Toast.LENGTH_SHORT).show();
        }
    }

    private String extarctFileName(String attachmentUrl) {
        if (attachmentUrl.isEmpty() || !attachmentUrl.contains("/")) {
            return "";
        } else {
            int index = attachmentUrl.lastIndexOf('/');
            return attachmentUrl.substring(index + 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is detached and audio is stopped, so neither outlives the activity.
        presenter.onDetach();
        audioHandler.stopMedia();
    }

    @Override
    public void listener() {
    }


    @Override
    public int getLayout() {
        return R.layout.activity_contact_conversation;
    }


}
