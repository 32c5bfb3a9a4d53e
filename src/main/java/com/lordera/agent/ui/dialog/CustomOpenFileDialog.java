/*
 * Shows a confirmation dialog with an icon, title and description, and on confirmation opens a URL
 * in a Custom Tab. Callers chain the setters before show, because onCreate copies the stored
 * values into the views only once. Both buttons dismiss the dialog.
 */
package com.lordera.agent.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;

public class CustomOpenFileDialog extends Dialog {

    private final Context context;
    private ImageView ivContent;
    private TextView tvTitle, tvDescription;
    /**
     * Stays empty until setContentUrl is called, which trims it so surrounding whitespace never
     * reaches Uri.parse.
     */
    private String url = "";
    private int idIcon = R.drawable.ic_music;
    private String title = "", description = "";

    public CustomOpenFileDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomOpenFileDialog setContentIcon(int icon) {
        this.idIcon = icon;
        return this;
    }

    public CustomOpenFileDialog setContentTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomOpenFileDialog setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public CustomOpenFileDialog setContentUrl(String url) {
        this.url = url.trim();
        return this;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_open_file_dialog);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Clearing the window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(null);

        findView();
        initView();
        listener();
    }

    private void findView() {
        ivContent = findViewById(R.id.iv_content);
        tvTitle = findViewById(R.id.tv_title);
        tvDescription = findViewById(R.id.tv_description);
    }

    /**
     * Reads the fields stored by the setters, so those setters must be called before show to take
     * effect.
     */
    private void initView() {
        ivContent.setImageDrawable(ContextCompat.getDrawable(context, idIcon));
        tvTitle.setText(this.title);
        tvDescription.setText(this.description);
    }

    private void listener() {
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.btn_yes).setOnClickListener(v -> {
            // An exception from building or launching the tab, such as no app able to handle the
            // URI, is caught and reported with a toast instead of crashing. The dialog is
            // dismissed either way.
            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "No Apps found to handle files", Toast.LENGTH_SHORT).show();
            }

            dismiss();
        });
    }

    @Override
    public void show() {
        // Exceptions from showing the window are printed and swallowed, so the dialog may simply
        // not appear.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
