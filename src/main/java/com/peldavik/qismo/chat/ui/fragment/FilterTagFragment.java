/*
 * Lets the user build a set of tags for the filter by picking from an autocomplete drop-down,
 * shows the picked tags in a flexbox list, and enables Apply when that set differs from the stored
 * one. dataItemTags is the working list. onResume rebuilds it from the presenter's stored strings,
 * getItemTags and option clicks add to it, deletions remove from it, and getDataFilterResult turns
 * it back into strings of the same form. getOptionTags creates the drop-down's adapter, while the
 * keyboard and touch listeners only manage focus, filtering and the drop-down.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.ui.adapter.autocompletetext.OptionTagsAdapter;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.FilterPresenter;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;
import com.peldavik.qismo.chat.ui.activity.FilterActivity;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.TagsAdapter;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.qismo.chat.ui.common.FilterConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterTagFragment extends BaseFragment implements FilterAllPresenter.TagListener, TagsAdapter.View, OptionTagsAdapter.ViewOptionItemTags {

    private RecyclerView rv;
    private PeldavikCustomAutoCompleteText tvTags;

    private final List<DataItemTags> dataItemTags = new ArrayList<>();

    private TagsAdapter tagsAdapter;
    private OptionTagsAdapter optionTagsAdapter;

    private FilterPresenter.Tags presenter;
    private FilterConfig filterConfig;

    public static FilterTagFragment newInstance() {
        return generateInstance(new FilterTagFragment());
    }

    @Override
    public void initComponent(Context context) {
        presenter = (FilterPresenter.Tags) ((PresenterInjector) context).obtainPresenter(FilterPresenter.Tags.class);
        filterConfig = ((FilterActivity) context).getFilterConfig();
        tagsAdapter = new TagsAdapter(context, this);
    }

    @Override
    public void findView(View view) {
        rv = view.findViewById(R.id.rv_tags);
        tvTags = view.findViewById(R.id.tv_tags);
    }

    @Override
    public void initView() {
        // Items are laid out in a row starting at the left edge, so tags flow side by side.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);
        rv.setAdapter(tagsAdapter);
    }

    @Override
    public void listener() {
        // On gaining focus the options are filtered again by the current text; on losing focus the
        // keyboard is hidden.
        tvTags.setOnKeyboardListener((text, hasFocus) -> {
            if (hasFocus) {
                if (optionTagsAdapter != null) {
                    optionTagsAdapter.getFilter().filter(tvTags.getText().toString());
                    optionTagsAdapter.notifyDataSetChanged();
                }
            } else {
                hideTagInputKeyboard();
            }
        });
        // Every touch opens the drop-down if it is not already showing; returning false lets the
        // field still handle the touch and take focus.
        tvTags.setOnTouchListener((v, event) -> {
            if (!tvTags.isPopupShowing()) {
                tvTags.showDropDown();
            }
            return false;
        });

        tvTags.setOnEditorActionListener((v, actionId, event) -> {
            // Done is consumed and closes the keyboard only when text is present; with empty text
            // the default action runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && !tvTags.getText().toString().equals("")) {
                hideTagInputKeyboard();
                return true;
            }
            return false;
        });

        v.findViewById(R.id.container_layout).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (tvTags.isFocused()) {
                    Rect outRect = new Rect();
                    tvTags.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        hideTagInputKeyboard();
                    }
                }
            }
            return false;
        });
    }

    private void hideTagInputKeyboard() {
        tvTags.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvTags.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onAttachView(this);
        // Both requests answer through getItemTags and getOptionTags.
        presenter.getTags();
        presenter.getOptionTags();

        if (presenter.getTagsSelected() != null && presenter.getTagsSelected().size() > 0) {
            // The list is rebuilt only while it is empty, so a later resume with the list still
            // filled does not add the stored tags twice.
            if (dataItemTags.size() == 0) {
                List<String> tagsSelected = new ArrayList<>(presenter.getTagsSelected());
                for (int i = 0; i < presenter.getTagsSelected().size(); i++) {
                    // Selected tags are stored as "id_columns_name"
                    String value = tagsSelected.get(i);
                    // The first underscore ends the id and the second ends the columns value; the
                    // rest is the name and may itself contain underscores. For example,
                    // "12_3_vip_user" gives id 12, columns 3 and name "vip_user". A string with
                    // fewer than two underscores makes substring throw, and a non-numeric id or
                    // columns makes parseInt throw.
                    int foundId = value.indexOf("_");
                    String stringId = value.substring(0, foundId);

                    String valueColumn = value.substring(foundId + 1);
                    int foundColumn = valueColumn.indexOf("_");
                    String stringColumn = valueColumn.substring(0, foundColumn);

                    String name = valueColumn.substring(foundColumn + 1);

                    DataItemTags dataItemTag = new DataItemTags();
                    dataItemTag.setId(Integer.parseInt(stringId));
                    dataItemTag.setName(name);
                    dataItemTag.setColumns(Integer.parseInt(stringColumn));
                    dataItemTags.add(dataItemTag);

                    tagsAdapter.setData(dataItemTag);
                    rv.requestLayout();
                }
            }
        }
    }

    @Override
    public void getItemTags(ItemTags itemTags) {
        // A null or empty response is ignored; otherwise the tags are appended, Apply is updated
        // and the field is cleared with a hint.
        if (itemTags != null && itemTags.getData().size() > 0) {
            dataItemTags.addAll(itemTags.getData());

            setUpButtonApply();
            tagsAdapter.setData(itemTags.getData());
            tvTags.setText("");
            tvTags.setHint("Add new tags");
            tvTags.clearFocus();
        }
    }

    @Override
    public void getOptionTags(ItemTags itemTags) {
        if (itemTags != null) {
            // The drop-down's adapter gets the option tags and the working list, and a threshold
            // of 0 lets the drop-down open before any text is typed.
            optionTagsAdapter = new OptionTagsAdapter(context, itemTags.getData(), this, dataItemTags);
            tvTags.setThreshold(0);
            tvTags.setFocusableInTouchMode(true);
            tvTags.setAdapter(optionTagsAdapter);
            tvTags.requestLayout();
        }
    }

    @Override
    public void showErrorMessage(String message) {
        Log.e(FilterTagFragment.class.getName(), message);
    }

    @Override
    public void onDeleteItemTag(int itemTagId, int position) {
        // position is used as an index into dataItemTags, and the first equal element is removed; an
        // out-of-range value throws.
        dataItemTags.remove(dataItemTags.get(position));

        if (optionTagsAdapter != null) {
            // Filtering with empty text after a delete restores the full option list, and the
            // drop-down is closed.
            optionTagsAdapter.getFilter().filter("");
            optionTagsAdapter.notifyDataSetChanged();
            tvTags.dismissDropDown();
        }

        rv.postDelayed(() -> rv.requestLayout(), 200);
        setUpButtonApply();
    }

    @Override
    public void onClickOptionItemTags(DataItemTags tags) {
        // Only an option whose id is 0 or more is added; anything else just closes the drop-down.
        if (tags != null && tags.getId() > -1) {
            dataItemTags.add(tags);

            setUpButtonApply();
            tagsAdapter.setData(tags);
            rv.requestLayout();
            tvTags.setText("");
            tvTags.dismissDropDown();
            hideTagInputKeyboard();
        } else {
            tvTags.dismissDropDown();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getDataFilterResult(String type) {
        if (type.equals(getTypeMode())) {
            // A HashSet removes duplicate entries. Each entry uses the same form that onResume
            // parses, for example id 12, columns 3 and name "vip" give "12_3_vip". Types other
            // than "tags" get null.
            Set<String> tags = new HashSet<>();

            for (int i = 0; i < dataItemTags.size(); i++) {
                tags.add(dataItemTags.get(i).getId() + "_" + dataItemTags.get(i).getColumns() + "_" + dataItemTags.get(i).getName());
            }

            return (T) tags;
        } else {
            return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onDetachView();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_filter_tag;
    }

    @Override
    public String getTypeMode() {
        return "tags";
    }

    private void setUpButtonApply() {
        Set<String> selectedTags = presenter.getTagsSelected();

        // Apply is active only when at least one tag is picked and the set differs from the stored
        // one, or nothing is stored. For example, with {"1_2_a"} stored and only that tag picked,
        // Apply stays inactive; adding a second tag activates it.
        applyButton((selectedTags == null || !selectedTags.equals(getDataFilterResult(getTypeMode()))) && dataItemTags.size()>0);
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
