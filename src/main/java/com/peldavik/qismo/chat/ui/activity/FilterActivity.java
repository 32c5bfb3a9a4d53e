/*
 * Builds a filter screen where a spinner picks one filter type (channel, agent, tag or bot) and
 * hosts that type's fragment below it, while a FilterPresenterImpl holds the chosen values and
 * writes the filter. The presenter supplies the spinner entries and, after the features call,
 * onGetFeature records the agent-filter status, may drop the agent entry and then restores the
 * spinner to whichever filter is already set. Spinner choices swap fragments through
 * changeFilterContent, and setResetButton decides Reset visibility and Apply state from the
 * presenter's current values. Apply builds one filter and closes the screen; Reset clears
 * everything and returns to the hint entry.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.ui.base.PresenterProvider;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.FilterPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.common.FilterConfig;
import com.peldavik.qismo.chat.ui.fragment.FilterAgentFragment;
import com.peldavik.qismo.chat.ui.fragment.FilterBotFragment;
import com.peldavik.qismo.chat.ui.fragment.FilterChannelFragment;
import com.peldavik.qismo.chat.ui.fragment.FilterTagFragment;

import java.util.List;

public class FilterActivity extends BaseActivity implements PresenterInjector<FilterPresenterImpl>, FilterPresenterImpl.View ,FilterConfig {
    private ArrayAdapter<String> spinnerAdapter;
    private int spinnerCurrentPosition = 0;

    private FilterPresenterImpl presenter;
    /**
     * Holds 1, 2 or 3 and picks the agent branch in the spinner listener and the shifted positions
     * in initSpinnerSelection; 2 also makes onGetFeature remove the agent entry.
     */
    private int agentFeatureStatus = SessionManager.isLoginNot(SessionManager.AGENT) ? 1 : 2;
    private AdapterView.OnItemSelectedListener spinnerListener;
    private Fragment currentFragment;

    private TextView btnReset;
    private Button btnApply;
    private Spinner spinnerFilter;
    private TextView tvIndicator;
    private TextView tvFilterOption;
    private TextView tvFilterOptionInfo;
    private ViewGroup containerTextOption;

    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, FilterActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        setupPresenter();
        // The adapter is filled from presenter.getSpinnerList(), so the presenter must exist
        // first; its position 0 acts as a hint and never appears in the dropdown.
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.item_custom_spinner, presenter.getSpinnerList()) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // the first entry is a hint and is hidden from the dropdown
                if (position == 0) {
                    TextView textView = new TextView(getContext());
                    textView.setVisibility(View.GONE);
                    textView.setHeight(0);
                    return textView;
                } else {
                    // Passing null instead of convertView keeps the zero-height hidden view built
                    // for position 0 from being recycled into a visible row.
                    return super.getDropDownView(position, null, parent);
                }
            }
        };
    }

    /**
     * Lazily creates the single presenter; obtainPresenter also calls this, so whichever runs
     * first creates it and the activity and its fragments share one instance.
     */
    private synchronized void setupPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
    }

    @Override
    public void findView() {
        btnReset = findViewById(R.id.btn_reset);
        btnApply = findViewById(R.id.btn_apply);
        spinnerFilter = findViewById(R.id.spinner_filter);
        tvIndicator = findViewById(R.id.tv_indicator);
        tvFilterOption = findViewById(R.id.tv_filter_option);
        tvFilterOptionInfo = findViewById(R.id.tv_filter_option_info);
        containerTextOption = findViewById(R.id.container_text_option);
    }

    @Override
    public void initView() {
        // Needs spinnerAdapter from initComponent and the views from findView; Reset starts hidden
        // and Apply disabled until a fragment reports a selection.
        setupSpinner();
        setResetButton(false);
        presenter.getFeatures();
    }

    private void setupSpinner() {
        spinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerFilter.setAdapter(spinnerAdapter);
    }

    @Override
    public void listener() {
        spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries are matched by position except "Tag", which is matched by its text
                // because its position depends on whether the agent entry was removed: with the
                // agent entry present it is 3, without it 2.
                String currentText = (String) spinnerFilter.getSelectedItem();
                if (i == 0) {
                    containerTextOption.setVisibility(View.VISIBLE);
                    //set text color gray
                    TextView txtGet = (TextView) adapterView.getChildAt(0);
                    if (!(txtGet == null)) {
                        txtGet.setTextColor(ContextCompat.getColor(FilterActivity.this, R.color.colorGray));
                    }
                    changeFilterContent(null);
                } else if (i == 1) {
                    containerTextOption.setVisibility(View.GONE);
                    changeFilterContent(FilterChannelFragment.newInstance());
                    deactivatedButtonApply();
                } else if (i == 2 && agentFeatureStatus == 3) {
                    CustomAlertDialog dialog = new CustomAlertDialog(FilterActivity.this);
                    dialog.isFailed(getResources().getString(R.string.disble_feture));
                    dialog.setTextBtnClose("Close");
                    spinnerFilter.setSelection(spinnerCurrentPosition);
                } else if (i == 2 && agentFeatureStatus == 1) {
                    changeFilterContent(FilterAgentFragment.newInstance());
                    deactivatedButtonApply();
                    containerTextOption.setVisibility(View.GONE);
                } else if (i < 4 && currentText.equals("Tag")) {
                    containerTextOption.setVisibility(View.GONE);
                    changeFilterContent(FilterTagFragment.newInstance());
                    deactivatedButtonApply();
                } else if (i < 5) {
                    containerTextOption.setVisibility(View.GONE);
                    changeFilterContent(FilterBotFragment.newInstance());
                    deactivatedButtonApply();
                }
                // Records the position that the status-3 branch returns to.
                spinnerCurrentPosition = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        spinnerFilter.setOnItemSelectedListener(spinnerListener);
        btnApply.setOnClickListener(view -> {

            // Only the first active filter in the order channel, bot, tags, agents is written;
            // with none active the existing filter is cleared, and the screen closes either way.
            if (presenter.validateActiveFilter("channel"))
                presenter.createFilterByChannels();
            else if (presenter.validateActiveFilter("bot"))
                presenter.createFilterByBot();
            else if (presenter.validateActiveFilter("tags"))
                presenter.createFilterByTag();
            else if (presenter.validateActiveFilter("agents"))
                presenter.createFilterByAgents();
            else presenter.clearFiltered();

            onBackPressed();
        });

        btnReset.setOnClickListener(view -> {
            // Clearing in the presenter first lets setSelection(0) and deactivatedButtonApply hide
            // Reset and disable Apply.
            presenter.clearFiltered();
            spinnerFilter.setSelection(0);
            btnReset.setVisibility(View.GONE);
            deactivatedButtonApply();
        });
    }

    /**
     * A null fragment means the hint entry is selected: the shown fragment, if any, is removed and
     * currentFragment is cleared so a second null call does nothing.
     */
    private void changeFilterContent(Fragment nextFragment) {
        if (nextFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_filter_content, nextFragment)
                    .commit();
            currentFragment = nextFragment;
        } else {
            if (currentFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left);
    }

    @Override
    public void activatedButtonApply() {
        setResetButton(true);
    }

    @Override
    public void deactivatedButtonApply() {
        setResetButton(false);
    }

    public void setResetButton(boolean show) {
        // Since && binds tighter than ||, Reset is hidden when no tag, agent or channel value and
        // no active bot mode is set, or when the hint entry is selected; otherwise it shows. Apply
        // is enabled only from the show argument.
        btnReset.setVisibility(presenter.getTagsSelected() == null && presenter.getBot().equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString())
                && presenter.getAgentIds() == null && presenter.getChannel() == null
                || spinnerFilter.getSelectedItemPosition() == 0 ?
                View.GONE : View.VISIBLE);

        btnApply.setEnabled(show);

        btnApply.setBackground(ContextCompat.getDrawable(FilterActivity.this, show ?
                R.drawable.bg_button : R.drawable.bg_button_cancel));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public void onGetFeature(List<FeaturesItem> featureItems) {
        // Only the FILTER_BY_AGENT item is read; if the list lacks it the initial status stays in
        // place.
        for (FeaturesItem featuresItem : featureItems) {
            if (featuresItem.getName().equals("FILTER_BY_AGENT")) {
                agentFeatureStatus = featuresItem.getStatus();
                if (featuresItem.getStatus() == 2) {
                    // Status 2 removes the agent entry from the presenter's list, the adapter is
                    // told its data changed, and the listener is attached again.
                    presenter.removeFilterAgent();
                    spinnerAdapter.notifyDataSetChanged();
                    spinnerFilter.setOnItemSelectedListener(spinnerListener);
                }
            }
        }
        // Runs after the status is known, because the target positions shift by one when the agent
        // entry is gone.
        initSpinnerSelection();
    }

    @Override
    public void initSpinnerSelection() {
        // Restores the earlier filter in priority order agent, tags, bot, channel. Example: tags
        // set and status 2 selects position 2; with status 1 or 3 it selects 3. Agent ids count
        // only with status 1, and bot only when PeldavikConstant.BOT_STATUS is true.
        if (presenter.getAgentIds() != null && presenter.getAgentIds().length > 0 && agentFeatureStatus == 1) {
            spinnerFilter.setSelection(2);
        } else {
            if (presenter.getTagsSelected() != null && presenter.getTagsSelected().size() > 0) {
                spinnerFilter.setSelection(agentFeatureStatus != 2 ? 3 : 2);
            } else if (PeldavikConstant.BOT_STATUS && !presenter.getBot().equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString())) {
                spinnerFilter.setSelection(agentFeatureStatus != 2 ? 4 : 3);
            } else if (presenter.getChannel() != null) {
                spinnerFilter.setSelection(1);
            } else {
                // With nothing set, the hint's option text block is shown with the indicator
                // hidden and both texts emptied.
                containerTextOption.setVisibility(View.VISIBLE);
                tvIndicator.setVisibility(View.GONE);
                tvFilterOption.setText("");
                tvFilterOptionInfo.setText("");
            }
        }
    }

    @Override
    public void showErrorMessage(Throwable throwable) {
        // Errors are only logged; the screen does not change.
        if (throwable != null)
            Log.e(this.getClass().getName(), "showErrorMessage: " + throwable.getMessage());
    }

    @Override
    public FilterPresenterImpl createPresenter() {
        return new FilterPresenterImpl(ChatMultichannel.getInstance().getFilterHandler(), ChatMultichannel.getInstance().getMultichannelRepository(),
                ChatMultichannel.getInstance().getChatRoomRepository(), this);
    }

    @Override
    public FilterPresenterImpl obtainPresenter(Class<?> fragmentClass) {
        setupPresenter();
        // Fragments get the presenter through PresenterProvider keyed by their class, after
        // setupPresenter makes sure it exists.
        return PresenterProvider.obtain(presenter, this, fragmentClass);
    }

    /**
     * The activity itself implements FilterConfig, so it returns itself.
     */
    public FilterConfig getFilterConfig() {
        return this;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_filter;
    }
}
