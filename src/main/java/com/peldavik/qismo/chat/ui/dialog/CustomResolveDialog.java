/*
 * Confirms resolving a chat room. The dialog shows the room's name and avatar and a title set
 * beforehand through setTitle, and prefills the notes field from the room's "notes" option. It
 * then asks PeldavikApi for fresh room info and swaps in the server's notes when they differ from
 * the field. For "peldavik" channel rooms, UserRepository decides whether the email and note
 * checkboxes appear. Submit packs the note and both checkbox states into a Result for DialogResult
 * and dismisses. onStop cancels the pending room request.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.util.NoteStyle;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class CustomResolveDialog extends Dialog {
    public final Activity activity;
    private Button submit;
    private Button cancel;
    public String title;
    public String note;
    private boolean sendEmail;
    private boolean sendNote;
    private TextView textTitle;
    private TextInputEditText textInputEditTextNote;
    private CheckBox checkBoxSendEmail;
    private CheckBox checkBoxSendNote;
    /**
     * Optional; when it is unset, Submit only dismisses.
     */
    private DialogResult mDialogResult;
    private View.OnClickListener btnYesListener;
    private View.OnClickListener btnNoListener;
    private PeldavikChatRoom peldavikChatRoom;
    private CircleImageView ivAvatar;
    private TextView tvUserName;
    private final UserRepository userRepository;
    /**
     * Kept so onStop can cancel the room-info request if the dialog closes before the request
     * answers.
     */
    private Subscription roomInfoSubscription;

    public CustomResolveDialog(Activity activity, PeldavikChatRoom peldavikChatRoom, UserRepository userRepository) {
        super(activity);
        this.activity = activity;
        this.peldavikChatRoom = peldavikChatRoom;
        this.userRepository = userRepository;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: setWindow sets the layout, findView looks up its views, and initView
        // and listener then use those views.
        setWindow();
        findView();
        initView();
        listener();
    }

    @Override
    protected void onStop() {
        // This stays null when initView returned early for a null room, because getData is never
        // called in that case.
        if (roomInfoSubscription != null) {
            roomInfoSubscription.unsubscribe();
        }
        super.onStop();
    }

    private void setWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_resolve_dialog);

        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void findView() {
        submit = findViewById(R.id.btn_yes);
        cancel = findViewById(R.id.btn_no);
        textTitle = findViewById(R.id.txt_title);
        textInputEditTextNote = findViewById(R.id.notes);
        checkBoxSendEmail = findViewById(R.id.sendEmail);
        checkBoxSendNote = findViewById(R.id.sendNote);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvUserName = findViewById(R.id.tv_user_name);
    }

    private void initView() {
        if (peldavikChatRoom == null) return;

        JSONObject extras = peldavikChatRoom.getOptions();
        // Only rooms whose "channel" option is "peldavik" fetch user info. The checkboxes appear
        // only when the returned user id contains "@".
        if (extras != null && extras.optString("channel").equals("peldavik")) {
            userRepository.getUserInfo(peldavikChatRoom.getId(), userInfo -> {
                setCheckBox(userInfo.getData().getUserId());
            }, Throwable::printStackTrace);
        }
        // title is read only here, during onCreate, so setTitle has to be called before the first
        // show.
        textTitle.setText(title);
        tvUserName.setText(peldavikChatRoom.getName());
        ImageManager.renderAvatar(peldavikChatRoom.getAvatarUrl(), ivAvatar, false);
        submit.setText(submit.getText().toString());
        cancel.setText(cancel.getText().toString());
        // JSONObject.optString returns "" for a missing key and "null" for a JSON null, which is
        // why both are checked below. Only a missing options object gives a Java null.
        String notes = extras != null ? extras.optString("notes") : null;
        if (notes == null || notes.equals("") || notes.equals("null")) {
            textInputEditTextNote.setHint("Type your notes");
        } else {
            textInputEditTextNote.setText(textWithStyle(notes));
        }
        // getData starts after the field is filled, so its comparison sees the locally rendered
        // note.
        getData();
    }

    private void setCheckBox(String email) {
        // Visibility only ever changes to VISIBLE here; without "@" the checkboxes keep whatever
        // state the layout gives them.
        if (email.contains("@")) {
            checkBoxSendEmail.setVisibility(View.VISIBLE);
            checkBoxSendNote.setVisibility(View.VISIBLE);
        }
    }

    private void listener() {
        submit.setOnClickListener(new SubmitListener());
        cancel.setOnClickListener(btnNoListener);
        cancel.setOnClickListener(v -> dismiss());
    }

    private void getData() {
        roomInfoSubscription = PeldavikApi.getInstance()
                .getChatRoomInfo(peldavikChatRoom.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikChatRoom -> {
                    String notes = peldavikChatRoom.getOptions() != null ?
                            peldavikChatRoom.getOptions().optString("notes") : null;
                    // The field holds styled text, so it is turned back into plain form before the
                    // comparison. For example, if both read "call back" nothing changes. If the
                    // server has "call back" and the field is empty, the field is refilled.
                    String notesLocal = NoteStyle.from(Objects.requireNonNull(textInputEditTextNote.getText()).toString()).getTextWithoutStyle();
                    // An equal note, a missing options object or a JSON null leaves both the field
                    // and the stored room as they were. Text typed before the response arrives is
                    // replaced when it differs from the server's copy.
                    if (notes == null || notes.equals("null") || notesLocal.equals(notes)) return;
                    // The lambda parameter shadows the field; this assignment stores the fresher
                    // room.
                    this.peldavikChatRoom = peldavikChatRoom;
                    textInputEditTextNote.setText(textWithStyle(notes));
                }, e -> Log.e("getDataDialogResolve: ", String.valueOf(e.getMessage())));
    }

    /**
     * The same conversion used for the notes dialog: split on the line separator, run each line
     * through NoteStyle with isLast true only for the final one, then parse the result as HTML.
     */
    private Spanned textWithStyle(String note) {
        String newLine = System.getProperty("line.separator");
        String[] result = note.split(newLine);
        StringBuilder noteData = new StringBuilder();
        boolean isLast = false;
        for (int a = 0; a < result.length; a++) {
            if (a == result.length - 1) {
                isLast = true;
            }
            NoteStyle noteStyle = NoteStyle.from(result[a], isLast);
            noteData.append(noteStyle.getText());
        }
        return Html.fromHtml(noteData.toString());
    }

    public void setDialogResult(DialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    /**
     * A String argument picks this overload over Dialog's setTitle(CharSequence). The text
     * therefore goes only to textTitle through initView, not to the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public interface DialogResult {
        void finish(Result result);
    }

    private class SubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mDialogResult != null) {
                // The note is the field's displayed text as it stands; unlike in getData, it is
                // not passed back through NoteStyle.
                note = textInputEditTextNote.getText().toString();
                // Both checkbox states are read even when the boxes stayed hidden.
                sendEmail = checkBoxSendEmail.isChecked();
                sendNote = checkBoxSendNote.isChecked();

                Result result = new Result.ResultBuilder(note, sendEmail, sendNote).build();
                mDialogResult.finish(result);
            }
            // Dismisses whether or not a callback is set; the resulting onStop also cancels the
            // room-info request.
            dismiss();
        }
    }

    /**
     * An immutable snapshot of the submitted note and checkbox choices. Outside this package a
     * Result can only be received; ResultBuilder, the only way to build one, is package-private.
     */
    public static class Result {
        private final String note;
        private final boolean sendEmail;
        private final boolean sendNote;

        private Result(ResultBuilder resultBuilder) {
            note = resultBuilder.note;
            sendEmail = resultBuilder.sendEmail;
            sendNote = resultBuilder.sendNote;
        }

        public String getNote() {
            return note;
        }

        public boolean isSendEmail() {
            return sendEmail;
        }

        public boolean isSendNote() {
            return sendNote;
        }

        static class ResultBuilder {
            private final String note;
            private final boolean sendEmail;
            private final boolean sendNote;

            ResultBuilder(String note, boolean sendEmail, boolean sendNote) {
                this.note = note;
                this.sendEmail = sendEmail;
                this.sendNote = sendNote;
            }

            Result build() {
                return new Result(this);
            }
        }
    }
}
