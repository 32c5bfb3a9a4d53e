/*
 * Builds a help sheet anchored to the bottom of the screen, with an icon, a title and one content
 * view. Callers chain the setters, each of which returns this, to choose the title, icon, icon
 * color and content, and then show the dialog. initView copies those values into the views once,
 * during onCreate, so setter calls made later do not reach an open dialog. The content is either a
 * caller's View or a TextView built from HTML, optionally with a clickable span. The close button
 * only dismisses.
 */
package com.peldavik.qismo.chat.ui.dialog;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.common.ActionEmpty;
import com.lordera.agent.util.text.ClickableTextUtils;
import com.peldavik.qismo.chat.R;

public class HelpDialog extends Dialog {

    private final Context context;
    private TextView tvTitle;
    private ImageView ivIcon;
    /**
     * Set by one of the content setters; each call replaces the previous view, and initView adds
     * the last one set.
     */
    private View contentView;
    private Button btnHelpClose;

    private String title = "";
    /**
     * These defaults apply when setIcon or setIconColor is not called. colorId is a color resource
     * id that ContextCompat resolves.
     */
    private int iconId = R.drawable.ic_help_circle;
    private int colorId = R.color.peldavik_system_event;
    private ViewGroup containerDescription;

    public HelpDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help);

        this.getWindow().setBackgroundDrawable(getBackground());
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        findView();
        initView();
        listener();
    }

    private void findView() {
        tvTitle = findViewById(R.id.tv_title);
        ivIcon = findViewById(R.id.iv_icon);
        btnHelpClose = findViewById(R.id.btn_help_close);
        containerDescription = findViewById(R.id.container_description);
    }

    public Drawable getBackground() {
        return ContextCompat.getDrawable(context, R.drawable.bg_intro);
    }

    public void initView() {
        this.getWindow().setGravity(Gravity.BOTTOM);
        ivIcon.setImageDrawable(ContextCompat.getDrawable(context, iconId));
        // The tint from colorId overrides the drawable's own colors, so the icon shows in that
        // single color.
        ivIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, colorId)));
        tvTitle.setText(title);
        // One of the content setters must run before the first show, because this is the only
        // place the content view is attached.
        containerDescription.addView(contentView);
    }

    public void listener() {
        btnHelpClose.setOnClickListener(view -> dismiss());
    }

    public HelpDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * colorId is a color resource id and spInt a text size in sp; the content string is parsed as
     * HTML.
     */
    public HelpDialog setDefaultContent(String content, int colorId, int spInt) {
        contentView = createContent(content, colorId, spInt);
        return this;
    }

    public HelpDialog setLinkContent(String content, int startIndex, int endIndex, int colorId, int spInt, ActionEmpty action) {
        contentView = createContent(content, colorId, spInt);
        // The cast holds because createContent is declared to return a TextView.
        TextView textView = (TextView) contentView;
        // startIndex and endIndex are offsets into content, the same string that textView
        // displays.
        setTextClickAble(startIndex, endIndex, textView, content, action);
        return this;
    }

    private void setTextClickAble(int startIndex, int endIndex, TextView textView, String content, ActionEmpty onViewClick) {
        ClickableTextUtils clickableTextUtils = new ClickableTextUtils();
        // Passes the range, the action, the blue_system color, an underline and bold style to
        // ClickableTextUtils, which applies them to textView.
        clickableTextUtils
                .textToSpan(content)
                .setAction(onViewClick::call)
                .spanLength(startIndex, endIndex)
                .spanColor(ContextCompat.getColor(context, R.color.blue_system))
                .setUnderscore()
                .setStyle(Typeface.BOLD)
                .viewTarget(textView)
                .create();
    }

    private TextView createContent(String message, int colorId, int sp) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Zero margins and MATCH_PARENT width let the text span the whole description container.
        params.setMargins(0, 0, 0, 0);
        TextView textView = new TextView(context);
        textView.setLayoutParams(params);
        textView.setTextColor(ContextCompat.getColor(context, colorId));
        textView.setText(Html.fromHtml(message));
        // The size is taken as scaled pixels, so it follows the user's font scale setting.
        textView.setTextSize(COMPLEX_UNIT_SP, sp);
        return textView;
    }

    public HelpDialog setContent(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public HelpDialog setIcon(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public HelpDialog setIconColor(int colorId) {
        this.colorId = colorId;
        return this;
    }
}
