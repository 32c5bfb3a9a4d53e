/*
 * Lets the user pick Enable or Disable for the bot filter, styles the two buttons to show that
 * pick, and reports it through getDataFilterResult. initView restores the stored mode from the
 * presenter. After that, each click either selects its button or, when that button is already the
 * selected mode, deselects it. botStatus keeps the last mode chosen, isButtonSelected tells
 * whether a button is currently selected, and isBotActive whether that button is Enable. Every
 * click ends in setUpButtonApply, which updates the shared Apply button.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.ui.base.PresenterInjector;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.FilterPresenter;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;
import com.peldavik.qismo.chat.ui.activity.FilterActivity;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.qismo.chat.ui.common.FilterConfig;

public class FilterBotFragment extends BaseFragment implements FilterAllPresenter.BaseListener {

    private Button btnEnable, btnDisable;
    /**
     * isBotActive is true only while Enable is the selected button; isButtonSelected is true while
     * either button is selected.
     */
    private boolean isBotActive = false, isButtonSelected = false;
    /**
     * Starts as NOT_ACTIVE and becomes ENABLE or DISABLE on the first selecting click; deselecting
     * a button leaves it unchanged.
     */
    private ChatFilterHandler.BOT_MODE botStatus = ChatFilterHandler.BOT_MODE.NOT_ACTIVE;
    private FilterPresenter.Bots presenter;
    private FilterConfig filterConfig;

    public static FilterBotFragment newInstance() {
        return generateInstance(new FilterBotFragment());
    }

    @Override
    public void initComponent(Context context) {
        presenter = (FilterPresenter.Bots) ((PresenterInjector) context).obtainPresenter(FilterPresenter.Bots.class);
        filterConfig = ((FilterActivity) context).getFilterConfig();
    }

    @Override
    public void findView(View view) {
        btnEnable = view.findViewById(R.id.btn_enable);
        btnDisable = view.findViewById(R.id.btn_disable);
    }

    @Override
    public void initView() {
        // Styles the buttons from the presenter's stored mode; any other value leaves the layout
        // defaults. A stored ENABLE mode also marks Enable as selected; otherwise botStatus and
        // isButtonSelected keep their defaults, so the first click takes the select branch.
        if (presenter.getBot().equals(ChatFilterHandler.BOT_MODE.ENABLE.toString())) {
            botStatus = ChatFilterHandler.BOT_MODE.ENABLE;
            isBotActive = true;
            isButtonSelected = true;
            btnEnable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
            btnEnable.setTextColor(ContextCompat.getColor(context, R.color.white));
            btnDisable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
            btnDisable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
        } else if (presenter.getBot().equals(ChatFilterHandler.BOT_MODE.DISABLE.toString())) {
            btnDisable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
            btnDisable.setTextColor(ContextCompat.getColor(context, R.color.white));
            btnEnable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
            btnEnable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
        }
    }

    @Override
    public void listener() {
        btnEnable.setOnClickListener(v -> {
            // A second click on a selected Enable deselects it, but botStatus stays ENABLE and
            // isButtonSelected becomes false, so a third click takes the else branch and selects
            // it again. Clicking Enable while Disable is selected also takes the else branch,
            // because botStatus is DISABLE.
            if (enableBotStatus() && isButtonSelected) {
                if (isButtonSelected) {
                    btnEnable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
                    btnEnable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                    isBotActive = false;
                    isButtonSelected = false;
                }
            } else {
                // Selecting one button greys the other, so at most one is highlighted at a time.
                btnEnable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
                btnEnable.setTextColor(ContextCompat.getColor(context, R.color.white));
                btnDisable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
                btnDisable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                botStatus = ChatFilterHandler.BOT_MODE.ENABLE;
                isBotActive = true;
                isButtonSelected = true;
            }
            setUpButtonApply();
        });

        btnDisable.setOnClickListener(v -> {
            // Same toggle as Enable, except that selecting Disable leaves isBotActive false.
            if (disableBotStatus() && isButtonSelected) {
                if (isButtonSelected) {
                    btnDisable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
                    btnDisable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                    isBotActive = false;
                    isButtonSelected = false;
                }
            } else {
                btnDisable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
                btnDisable.setTextColor(ContextCompat.getColor(context, R.color.white));
                btnEnable.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_disable_secondary));
                btnEnable.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                botStatus = ChatFilterHandler.BOT_MODE.DISABLE;
                isBotActive = false;
                isButtonSelected = true;
            }
            setUpButtonApply();
        });
    }

    private boolean enableBotStatus() {
        return botStatus.equals(ChatFilterHandler.BOT_MODE.ENABLE);
    }

    private boolean disableBotStatus() {
        return botStatus.equals(ChatFilterHandler.BOT_MODE.DISABLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onAttachView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onDetachView();
    }

    /**
     * Errors from the presenter are neither shown nor logged here.
     */
    @Override
    public void showErrorMessage(String message) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getDataFilterResult(String type) {
        if (type.equals(getTypeMode())) {
            // A selected Disable and no selection at all both return the DISABLE string, because
            // only isBotActive is checked; types other than "bot" get the NOT_ACTIVE string.
            if (isBotActive) {
                return (T) ChatFilterHandler.BOT_MODE.ENABLE.toString();
            } else {
                return (T) ChatFilterHandler.BOT_MODE.DISABLE.toString();
            }
        } else {
            return (T) ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_filter_bot;
    }

    @Override
    public String getTypeMode() {
        return "bot";
    }

    /**
     * Apply is active only while a button is selected and either the stored mode or botStatus is
     * not NOT_ACTIVE. For example, with a stored NOT_ACTIVE, a click on Enable sets botStatus to
     * ENABLE and selects it, which activates Apply; a second click deselects it and deactivates
     * Apply.
     */
    private void setUpButtonApply() {
        applyButton((!presenter.getBot().equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString())
                || !botStatus.equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE)) && isButtonSelected);
    }

    @Override
    public void applyButton(boolean isActive) {
        if (isActive){
            filterConfig.activatedButtonApply();
        } else {
            filterConfig.deactivatedButtonApply();
        }
    }
}
