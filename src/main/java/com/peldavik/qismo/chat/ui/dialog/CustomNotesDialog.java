/*
 * Shows an editor for a chat note. show(String) opens the dialog and fills the field with the note
 * rendered through NoteStyle and Html. Save hands the field's text to the NotesDialogListener
 * after NoteStyle turns it back into plain form. isResolve switches on a read-only mode that
 * initView applies during onCreate, so it must be set before the first show. Cancel only
 * dismisses.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.util.NoteStyle;

public class CustomNotesDialog extends Dialog {
    private EditText etNote;
    private Button btnSave;
    private Button btnCancel;
    private final Activity activity;
    private final NotesDialogListener dialogListener;
    /**
     * initView reads this flag once, during onCreate. show(String) reads it on every call to
     * decide whether to clear the hint.
     */
    private boolean isResolved = false;

    public CustomNotesDialog(Activity activity, NotesDialogListener listener) {
        super(activity);
        this.activity = activity;
        this.dialogListener = listener;
    }

    public void isResolve(boolean state) {
        isResolved = state;
    }

    public void show(String notes) {
        // show() runs first because Dialog calls onCreate on the first show, and etNote is only
        // looked up there. Setting the text before this would reach a null field.
        show();
        // Null, empty and the literal "null" all count as no note, so a stored "null" string never
        // shows in the field.
        if (notes == null || notes.equals("") || notes.equals("null")) {
            etNote.setText("");
            if (isResolved) {
                etNote.setHint("");
            }
        } else {
            etNote.setText(textWithStyle(notes));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_notes_dialog);

        // Clearing the default window background leaves only the layout's own background visible.
        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        findView();
        initView();
        listener();
    }

    private void findView() {
        etNote = findViewById(R.id.et_note);
        btnSave = findViewById(R.id.btn_save);
        btnCancel = findViewById(R.id.btnSancel);
    }

    private void initView() {
        if (isResolved) {
            // Clearing focus and turning off focusability and the enabled state stop a resolved
            // chat's note from being edited. The darker background marks the note as read-only.
            etNote.clearFocus();
            etNote.setFocusableInTouchMode(false);
            etNote.setFocusable(false);
            etNote.setEnabled(false);
            etNote.setBackground(ContextCompat.getDrawable(activity,R.drawable.rounded_corner_dark_with_stoke));
        }
    }

    private void listener() {
        btnSave.setOnClickListener(v -> {
            // The field holds styled text, so NoteStyle converts it back to plain form before the
            // listener gets it. The click itself does not dismiss the dialog.
            dialogListener.onSave(NoteStyle.from(etNote.getText().toString()).getTextWithoutStyle());
        });
        btnCancel.setOnClickListener(v -> dismiss());
    }

    private Spanned textWithStyle(String note) {
        String newLine = System.getProperty("line.separator");
        // On Android the separator is "\n". split drops trailing empty strings, so "a\nb\n\n"
        // gives ["a","b"] and "b" becomes the last line.
        String[] result = note.split(newLine);
        StringBuilder noteData = new StringBuilder();
        boolean isLast = false;
        for (int a = 0; a < result.length; a++) {
            // isLast turns true only on the final element and then stays set, so NoteStyle.from
            // sees true exactly once.
            if (a == result.length - 1) {
                isLast = true;
            }
            NoteStyle noteStyle = NoteStyle.from(result[a], isLast);
            noteData.append(noteStyle.getText());
        }
        // The joined NoteStyle text is parsed as HTML into a Spanned that the EditText can
        // display.
        return Html.fromHtml(noteData.toString());
    }

    private String handlingStyle(String strings) {
        String trimmed = strings.trim();
        String startTagBGColor = "";
        if (trimmed.startsWith(">")) {
            trimmed = trimmed.replace(">", "");
        }
        String startTag = "";
        String endTag = "";

        if (trimmed.startsWith("######")) {
            trimmed = trimmed.replace("######", "");
            startTag = "<h6>";
            endTag = "</h6>";
        } else if (trimmed.startsWith("#####")) {
            trimmed = trimmed.replace("#####", "");
            startTag = "<h5>";
            endTag = "</h5>";
        } else if (trimmed.startsWith("####")) {
            trimmed = trimmed.replace("####", "");
            startTag = "<h4>";
            endTag = "</h4>";
        } else if (trimmed.startsWith("###")) {
            trimmed = trimmed.replace("###", "");
            startTag = "<h3>";
            endTag = "</h3>";
        } else if (trimmed.startsWith("##")) {
            trimmed = trimmed.replace("##", "");
            startTag = "<h2>";
            endTag = "</h2>";
        } else if (trimmed.startsWith("#")) {
            trimmed = trimmed.replace("#", "");
            startTag = "<h1>";
            endTag = "</h1>";
        }
        if (trimmed.startsWith("***") && trimmed.endsWith("***")) {
            startTag = "<i><b>";
            endTag = "</i></b>";
        } else if (trimmed.startsWith("**") && trimmed.endsWith("**")) {
            startTag = "<b>";
            endTag = "</b>";
        } else if (trimmed.startsWith("*") && trimmed.endsWith("*")) {
            startTag = "<i>";
            endTag = "</i>";
        }
        if (strings.contains("(http://")) {
            int startIndex = strings.indexOf("[");
            int endIndex = strings.lastIndexOf(")");
            String linkName = strings.substring(startIndex, endIndex + 1);
            strings = strings.substring(0, startIndex - 1) + "<font color='LightGray'>" + linkName + "</font>";
        }
        return startTagBGColor + startTag + strings + endTag + "<br>";
    }

    /**
     * Receives the plain-text note when Save is tapped.
     */
    public interface NotesDialogListener {
        void onSave(String notes);
    }
}
