/*
 * Lets the user choose which chat sources, and which channels of each source, to filter by, and
 * tells the host screen whether the choice differs from the saved one. On resume it checks the
 * parent boxes from the presenter's saved source keys. It then asks the presenter for the channel
 * list and builds one child checkbox per channel inside the matching source container, tagged
 * source_channelId. Most selection clicks end in setUpButtonApply, which rebuilds the shared sets
 * myFilter (source keys such as "line" or "wa_expired") and myMultiFilter (channel tags). It
 * compares them with the presenter's saved sets and switches the FilterConfig Apply button on or
 * off. The host reads both sets back through getDataFilterResult, and onResume attaches the
 * presenter before loading while onStop detaches it.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.FilterPresenter;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;
import com.peldavik.qismo.chat.ui.activity.FilterActivity;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.qismo.chat.ui.common.FilterConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves both as the click listener for the WA boxes and as the presenter's view; the host context
 * must be a FilterActivity that also implements PresenterInjector, because initComponent casts it
 * to both.
 */
public class FilterChannelFragment extends BaseFragment implements View.OnClickListener, FilterAllPresenter.BaseListener {
    /**
     * Source keys of checked parents and WA status options, for example {"line", "wa", "wa_all"};
     * generateDataResult rebuilds it from the boxes, and getDataFilterResult hands out this same
     * instance rather than a copy.
     */
    private final Set<String> myFilter = new HashSet<>();
    /**
     * Tags of checked channel boxes, each built as source + "_" + channel_id in callChannel;
     * genrateMultipleDataResult rebuilds it from every channel list.
     */
    private final Set<String> myMultiFilter = new HashSet<>();
    private FilterPresenter.Channels presenter;
    /**
     * WA status options treated as a single choice: setWaOptions and onClick check one and clear
     * the other two.
     */
    private CheckBox cbWaAll, cbWaAlmostExpired, cbWaExpired;
    private CheckBox checkBoxWa, checkBoxTelegram,
            checkBoxLine, checkBoxMessenger, checkBoxPeldavik,
            checkBoxCustom, checkBoxIg;
    /**
     * Each arrow is rotated 180 while its list is open and 0 while it is closed.
     */
    private ImageView arrowWa, arrowMultiWa, arrowFb, arrowLine, arrowCustom, arrowPeldavik, arrowIg;
    /**
     * Every child of these containers is cast to CheckBox wherever the code walks them, so
     * anything added here must be a CheckBox with a tag.
     */
    private ViewGroup containerMultipleWa, containerMultipleLine,
            containerMultipleFb, containerMultipleCustom,
            containerMultiplePeldavik, containerMultipleIg;
    private LinearLayout containerWa;
    private TextView tvbMultipleWa;
    private FilterConfig filterConfig;
    /**
     * Becomes true only after a successful channel fetch; until then each onResume reloads the
     * saved picks and fetches again, and afterwards resumes keep the built boxes instead of adding
     * them a second time.
     */
    private boolean isAfterSetupMultipleChannel = false;

    public static FilterChannelFragment newInstance() {
        return generateInstance(new FilterChannelFragment());
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_filter_channel;
    }

    @Override
    public String getTypeMode() {
        // The mode key under which getDataFilterResult returns myFilter.
        return "channel";
    }

    @Override
    public void initComponent(Context context) {
        // Both casts throw ClassCastException if the hosting activity does not implement
        // PresenterInjector or is not a FilterActivity.
        this.presenter = (FilterPresenter.Channels) ((PresenterInjector) context).obtainPresenter(FilterPresenter.Channels.class);
        filterConfig = ((FilterActivity) context).getFilterConfig();
    }

    @Override
    public void findView(View view) {
        checkBoxLine = view.findViewById(R.id.cb_line);
        checkBoxMessenger = view.findViewById(R.id.cb_messenger);
        checkBoxPeldavik = view.findViewById(R.id.cb_peldavik);
        checkBoxTelegram = view.findViewById(R.id.cb_telegram);
        checkBoxWa = view.findViewById(R.id.cb_wa);
        checkBoxCustom = view.findViewById(R.id.cb_custom);
        checkBoxIg = view.findViewById(R.id.cb_ig);

        cbWaAll = view.findViewById(R.id.cb_wa_all);
        cbWaAlmostExpired = view.findViewById(R.id.cb_wa_almost_expired);
        cbWaExpired = view.findViewById(R.id.cb_wa_expired);
        containerWa = view.findViewById(R.id.container_wa);

        containerMultipleFb = view.findViewById(R.id.container_fb_multiple_channel);
        containerMultipleLine = view.findViewById(R.id.container_line_multiple_channel);
        containerMultipleWa = view.findViewById(R.id.container_wa_multiple_channel);
        containerMultipleCustom = view.findViewById(R.id.container_custom_multiple_channel);
        containerMultiplePeldavik = view.findViewById(R.id.container_peldavik_multiple_channel);
        containerMultipleIg = view.findViewById(R.id.container_ig_multiple_channel);

        tvbMultipleWa = view.findViewById(R.id.tv_multiple_wa);

        arrowWa = view.findViewById(R.id.arrow_wa);
        arrowMultiWa = view.findViewById(R.id.arrow_multi_wa);
        arrowFb = view.findViewById(R.id.arrow_messenger);
        arrowLine = view.findViewById(R.id.arrow_line);
        arrowCustom = view.findViewById(R.id.arrow_custom);
        arrowPeldavik = view.findViewById(R.id.arrow_peldavik);
        arrowIg = view.findViewById(R.id.arrow_ig);
    }

    @Override
    public void initView() {
        // Reads the presenter set in initComponent and the WA boxes found in findView, so both
        // must be in place first.
        setWaOptions();
    }

    @Override
    public void listener() {
        //waba
        checkBoxWa.setOnClickListener(this);
        // The WA parent and its three status options all route to onClick, unlike the other
        // sources, which use inline lambdas.
        cbWaAll.setOnClickListener(this);
        cbWaAlmostExpired.setOnClickListener(this);
        cbWaExpired.setOnClickListener(this);

        // The WA caption opens and closes the per-channel WA list exactly as arrowMultiWa does.
        tvbMultipleWa.setOnClickListener(v -> {
            if (containerMultipleWa.getVisibility() == View.GONE) {
                arrowMultiWa.setRotation(180f);
                containerMultipleWa.setVisibility(View.VISIBLE);
            } else {
                arrowMultiWa.setRotation(0f);
                containerMultipleWa.setVisibility(View.GONE);
            }
        });

        //channel
        checkBoxLine.setOnClickListener(v -> {
            // Checking a parent checks every channel under it; unchecking clears them and may turn
            // Apply off when nothing is left, after which setUpButtonApply sets the final state
            // from the rebuilt sets.
            if (checkBoxLine.isChecked()) {
                activatedCbChannel(true, containerMultipleLine);
            } else {
                activatedCbChannel(false, containerMultipleLine);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        checkBoxMessenger.setOnClickListener(v -> {
            if (checkBoxMessenger.isChecked()) {
                activatedCbChannel(true, containerMultipleFb);
            } else {
                activatedCbChannel(false, containerMultipleFb);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        checkBoxCustom.setOnClickListener(v -> {
            if (checkBoxCustom.isChecked()) {
                activatedCbChannel(true, containerMultipleCustom);
            } else {
                activatedCbChannel(false, containerMultipleCustom);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        checkBoxTelegram.setOnClickListener(v -> {
            // Telegram has no per-channel list here, so only its parent box affects the selection.
            if (!checkBoxTelegram.isChecked()) {
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        checkBoxPeldavik.setOnClickListener(v -> {
            if (checkBoxPeldavik.isChecked()) {
                activatedCbChannel(true, containerMultiplePeldavik);
            } else {
                activatedCbChannel(false, containerMultiplePeldavik);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        checkBoxIg.setOnClickListener(v -> {
            if (checkBoxIg.isChecked()) {
                activatedCbChannel(true, containerMultipleIg);
            } else {
                activatedCbChannel(false, containerMultipleIg);
                unSelectedChannel();
            }
            setUpButtonApply();
        });

        //arrow big channel
        arrowWa.setOnClickListener(v -> {
            // The WA arrow only expands or collapses the status options and leaves every box as it
            // is.
            if (containerWa.getVisibility() == View.GONE) {
                arrowWa.setRotation(180f);
                containerWa.setVisibility(View.VISIBLE);

            } else {
                arrowWa.setRotation(0f);
                containerWa.setVisibility(View.GONE);

            }
        });
        arrowMultiWa.setOnClickListener(v -> {
            if (containerMultipleWa.getVisibility() == View.GONE) {
                arrowMultiWa.setRotation(180f);
                containerMultipleWa.setVisibility(View.VISIBLE);

            } else {
                arrowMultiWa.setRotation(0f);
                containerMultipleWa.setVisibility(View.GONE);

            }
        });
        arrowLine.setOnClickListener(v -> {
            if (containerMultipleLine.getVisibility() == View.GONE) {
                arrowLine.setRotation(180f);
                containerMultipleLine.setVisibility(View.VISIBLE);

            } else {
                arrowLine.setRotation(0f);
                containerMultipleLine.setVisibility(View.GONE);

            }
        });
        arrowFb.setOnClickListener(v -> {
            if (containerMultipleFb.getVisibility() == View.GONE) {
                arrowFb.setRotation(180f);
                containerMultipleFb.setVisibility(View.VISIBLE);

            } else {
                arrowFb.setRotation(0f);
                containerMultipleFb.setVisibility(View.GONE);

            }
        });
        // Closing the custom, Peldavik or IG list also runs unSelectedChannel and recomputes Apply
        // even though no box changes; the LINE and FB arrows only toggle visibility.
        arrowCustom.setOnClickListener(v -> {
            if (containerMultipleCustom.getVisibility() == View.GONE) {
                arrowCustom.setRotation(180f);
                containerMultipleCustom.setVisibility(View.VISIBLE);

            } else {
                arrowCustom.setRotation(0f);
                containerMultipleCustom.setVisibility(View.GONE);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        arrowPeldavik.setOnClickListener(v -> {
            if (containerMultiplePeldavik.getVisibility() == View.GONE) {
                arrowPeldavik.setRotation(180f);
                containerMultiplePeldavik.setVisibility(View.VISIBLE);

            } else {
                arrowPeldavik.setRotation(0f);
                containerMultiplePeldavik.setVisibility(View.GONE);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        arrowIg.setOnClickListener(v -> {
            if (containerMultipleIg.getVisibility() == View.GONE) {
                arrowIg.setRotation(180f);
                containerMultipleIg.setVisibility(View.VISIBLE);

            } else {
                arrowIg.setRotation(0f);
                containerMultipleIg.setVisibility(View.GONE);
                unSelectedChannel();
            }
            setUpButtonApply();
        });
    }

    /**
     * Copies the parent's state to every child of container; an empty container is left as is.
     */
    private void activatedCbChannel(boolean isChecked, ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((CheckBox) container.getChildAt(i)).setChecked(isChecked);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached before getData and callChannel, which both read the presenter.
        presenter.onAttachView(this);
        // Skipped once the channel boxes are built, so returning to this screen keeps the user's
        // unsaved clicks.
        if (!isAfterSetupMultipleChannel) {
            getData();
            callChannel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onAttachView in onResume.
        presenter.onDetachView();
    }

    /**
     * Checks the parent box for each saved source key and seeds myFilter with it; keys without a
     * case, such as "wa_all", are ignored here and handled by setWaOptions. A null saved set
     * leaves all boxes as they are.
     */
    private void getData() {
        if (presenter.getChannel() == null) return;
        // Copied into a list so the set can be walked by index.
        List<String> getChannels = new ArrayList<>(presenter.getChannel());

        for (int i = 0; i < getChannels.size(); i++) {

            switch (getChannels.get(i)) {
                case "telegram": {
                    checkBoxTelegram.setChecked(true);
                    myFilter.add("telegram");
                    break;
                }
                case "custom": {
                    checkBoxCustom.setChecked(true);
                    myFilter.add("custom");
                    break;
                }
                case "peldavik": {
                    checkBoxPeldavik.setChecked(true);
                    myFilter.add("peldavik");
                    break;
                }
                case "fb": {
                    checkBoxMessenger.setChecked(true);
                    myFilter.add("fb");
                    break;
                }
                case "ig": {
                    checkBoxIg.setChecked(true);
                    myFilter.add("ig");
                    break;
                }
                case "wa": {
                    checkBoxWa.setChecked(true);
                    myFilter.add("wa");
                    break;
                }
                case "line": {
                    checkBoxLine.setChecked(true);
                    myFilter.add("line");
                    break;
                }
            }
        }
    }


    private void callChannel() {
        // The callback gets the channel list as JSON elements, or null; null shows a connectivity
        // toast and leaves isAfterSetupMultipleChannel false, so the next onResume fetches again.
        presenter.getChannelFilter(it -> {
            if (it == null) {
                Toast toast = Toast.makeText(context, "Please, Check your Internet Connection", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                for (int i = 0; i < it.size(); i++) {

                    // Each item must be a JSON object with source and channel_id present and not
                    // JSON null, or reading them throws.
                    String source = it.get(i).getAsJsonObject().get("source").getAsString();
                    String channelId = it.get(i).getAsJsonObject().get("channel_id").getAsString();
                    JsonElement element = it.get(i).getAsJsonObject().get("name");
                    // Example: source "line" with channel_id "12" gives the tag "line_12", which
                    // is what myMultiFilter stores for that box.
                    String channelType = source + "_" + channelId;
                    String channelName;
                    // A missing or JSON-null name falls back to the source passed through
                    // TextUtils.capitalize, and the fallback is logged.
                    if (element == null || element.isJsonNull()) {
                        channelName = TextUtils.capitalize(source, TextUtils.Config.CAPITALIZE_FIRST);
                        Log.e(FilterChannelFragment.class.getName(), "callChannel: " + channelName + " element name is null");
                    } else {
                        channelName = element.getAsString();
                    }

                    // Telegram is only made visible; any source not listed, for example "email",
                    // is shown in the custom list and sets the custom parent.
                    switch (source) {
                        case "telegram":
                            v.findViewById(R.id.container_telegram_channel).setVisibility(View.VISIBLE);
                            break;
                        case "peldavik":
                            v.findViewById(R.id.container_peldavik_channel).setVisibility(View.VISIBLE);
                            setUpMultipleChannel(containerMultiplePeldavik, checkBoxPeldavik, channelType, channelName);
                            break;
                        case "fb":
                            v.findViewById(R.id.container_messager_channel).setVisibility(View.VISIBLE);
                            setUpMultipleChannel(containerMultipleFb, checkBoxMessenger, channelType, channelName);
                            break;
                        case "ig":
                            v.findViewById(R.id.container_ig_channel).setVisibility(View.VISIBLE);
                            setUpMultipleChannel(containerMultipleIg, checkBoxIg, channelType, channelName);
                            break;
                        case "wa":
                            v.findViewById(R.id.container_wa_channel).setVisibility(View.VISIBLE);
                            // WA channels get no parent box, so clicking one never syncs
                            // checkBoxWa through multipleChannelListener.
                            setUpMultipleChannel(containerMultipleWa, null, channelType, channelName);
                            break;
                        case "line":
                            v.findViewById(R.id.container_line_channel).setVisibility(View.VISIBLE);
                            setUpMultipleChannel(containerMultipleLine, checkBoxLine, channelType, channelName);
                            break;
                        default:
                            v.findViewById(R.id.container_custom_channel).setVisibility(View.VISIBLE);
                            setUpMultipleChannel(containerMultipleCustom, checkBoxCustom, channelType, channelName);
                            break;
                    }
                }
                // Set before showChannel so that later resumes skip both loading steps.
                isAfterSetupMultipleChannel = true;
                showChannel();
            }
        });
    }

    /**
     * Builds one channel checkbox, appends it to group and pre-checks it when its tag is among the
     * saved channel tags; cb_main is the source's parent box, or null for WA.
     */
    private void setUpMultipleChannel(ViewGroup group, CheckBox cb_main, String channelTag, String channelName) {
        if (channelName == null) return;
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(channelName);
        checkBox.setTextColor(ContextCompat.getColor(context, R.color.text_options));
        // The platform check mark is removed and bg_checkbox is drawn at the right edge instead.
        checkBox.setButtonDrawable(null);
        checkBox.setTag(channelTag);
        checkBox.setBackground(ContextCompat.getDrawable(context, android.R.color.transparent));
        checkBox.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.bg_checkbox), null);
        // Converts 9dp and 8dp to pixels for the current screen density, for example 18 and 16
        // pixels at density 2.0.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()));
        int px2 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        checkBox.setPadding(0, px, 0, px);
        checkBox.setCompoundDrawablePadding(px2);
        // A click first syncs the parent box, then may turn Apply off if nothing is checked, then
        // recomputes Apply from the rebuilt sets.
        checkBox.setOnClickListener(v -> {
            if (cb_main != null) {
                multipleChannelListener(group, cb_main);
            }
            if (!checkBox.isChecked()) {
                unSelectedChannel();
            }
            setUpButtonApply();
        });
        group.addView(checkBox);

        // Restoring uses the saved channel tags; a null set leaves the new box unchecked.
        Set<String> getChannels = presenter.getMultipleChannel();
        if (getChannels == null) return;
        List<String> channels = new ArrayList<>(getChannels);
        for (int i = 0; i < getChannels.size(); i++) {
            // Matching ignores case, so a saved "LINE_12" still checks a box tagged "line_12"; one
            // saved match also checks the parent, even when the other channels of that source are
            // not saved.
            if (channelTag.equalsIgnoreCase(channels.get(i))) {
                checkBox.setChecked(true);
                if (cb_main != null) {
                    cb_main.setChecked(true);
                }
            }
        }
    }

    /**
     * Opens the list under each checked parent and closes the rest; each closed list also runs
     * unSelectedChannel, which can turn Apply off when no channel is checked anywhere. Telegram is
     * not touched here.
     */
    private void showChannel() {

        if (checkBoxWa.isChecked()) {
            arrowWa.setRotation(180f);
            arrowMultiWa.setRotation(180f);
            containerWa.setVisibility(View.VISIBLE);
            containerMultipleWa.setVisibility(View.VISIBLE);

        } else {
            arrowWa.setRotation(0f);
            arrowMultiWa.setRotation(0f);
            containerWa.setVisibility(View.GONE);
            containerMultipleWa.setVisibility(View.GONE);
            unSelectedChannel();
        }
        if (checkBoxLine.isChecked()) {
            arrowLine.setRotation(180f);
            containerMultipleLine.setVisibility(View.VISIBLE);

        } else {
            arrowLine.setRotation(0f);
            containerMultipleLine.setVisibility(View.GONE);
            unSelectedChannel();
        }
        if (checkBoxMessenger.isChecked()) {
            arrowFb.setRotation(180f);
            containerMultipleFb.setVisibility(View.VISIBLE);

        } else {
            arrowFb.setRotation(0f);
            containerMultipleFb.setVisibility(View.GONE);
            unSelectedChannel();
        }
        if (checkBoxCustom.isChecked()) {
            arrowCustom.setRotation(180f);
            containerMultipleCustom.setVisibility(View.VISIBLE);

        } else {
            arrowCustom.setRotation(0f);
            containerMultipleCustom.setVisibility(View.GONE);
            unSelectedChannel();
        }
        if (checkBoxPeldavik.isChecked()) {
            arrowPeldavik.setRotation(180f);
            containerMultiplePeldavik.setVisibility(View.VISIBLE);

        } else {
            arrowPeldavik.setRotation(0f);
            containerMultiplePeldavik.setVisibility(View.GONE);
            unSelectedChannel();
        }
        if (checkBoxIg.isChecked()) {
            arrowIg.setRotation(180f);
            containerMultipleIg.setVisibility(View.VISIBLE);

        } else {
            arrowIg.setRotation(0f);
            containerMultipleIg.setVisibility(View.GONE);
            unSelectedChannel();
        }
    }

    /**
     * The parent box ends checked only when every child is checked, so one unchecked channel out
     * of three unchecks it; a group with no children counts as all checked.
     */
    private void multipleChannelListener(ViewGroup viewGroup, CheckBox check) {
        boolean isCheckAll = true;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (!((CheckBox) viewGroup.getChildAt(i)).isChecked()) {
                isCheckAll = false;
            }
        }
        check.setChecked(isCheckAll);
        if (viewGroup == containerMultipleWa) {
            if (isCheckAll) {
                checkBoxWa.setChecked(true);
                cbWaAll.setChecked(true);
                cbWaExpired.setChecked(false);
                cbWaAlmostExpired.setChecked(false);
            } else {
                checkBoxWa.setChecked(false);
                unSelectedChannel();
            }
        }
    }


    /**
     * Restores the WA status boxes from the saved keys. If several status keys are saved, the one
     * met last in the set's iteration order wins, because each case clears the other two. Only the
     * almost-expired and expired cases change myFilter.
     */
    private void setWaOptions() {
        // With no saved keys, WA and all three status options start unchecked.
        if (presenter.getChannel() == null) {
            checkBoxWa.setChecked(false);
            cbWaExpired.setChecked(false);
            cbWaAlmostExpired.setChecked(false);
            cbWaAll.setChecked(false);
            return;
        }
        List<String> getChannels = new ArrayList<>(presenter.getChannel());
        // The bound is the saved set's size, which matches the copied list.
        for (int i = 0; i < presenter.getChannel().size(); i++) {
            switch (getChannels.get(i)) {
                case "wa_all":
                    cbWaExpired.setChecked(false);
                    cbWaAlmostExpired.setChecked(false);
                    cbWaAll.setChecked(true);
                    break;
                case "wa_almost_expired":
                    cbWaExpired.setChecked(false);
                    cbWaAlmostExpired.setChecked(true);
                    cbWaAll.setChecked(false);
                    myFilter.add("wa_almost_expired");
                    myFilter.remove("wa_expired");
                    myFilter.remove("wa_all");
                    break;
                case "wa_expired":
                    cbWaExpired.setChecked(true);
                    cbWaAlmostExpired.setChecked(false);
                    cbWaAll.setChecked(false);
                    myFilter.add("wa_expired");
                    myFilter.remove("wa_almost_expired");
                    myFilter.remove("wa_all");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cb_wa) {
            // Checking WA selects the all option and every WA channel; unchecking it clears the
            // options and every WA channel.
            if (checkBoxWa.isChecked()) {
                cbWaAll.setChecked(true);
                cbWaExpired.setChecked(false);
                cbWaAlmostExpired.setChecked(false);
                setWaMultipleChannelSelected();
            } else {
                cbWaAll.setChecked(false);
                cbWaExpired.setChecked(false);
                cbWaAlmostExpired.setChecked(false);
                for (int i = 0; i < containerMultipleWa.getChildCount(); i++) {
                    ((CheckBox) containerMultipleWa.getChildAt(i)).setChecked(false);
                }
                unSelectedChannel();
            }
            setUpButtonApply();

        } else if (v.getId() == R.id.cb_wa_expired) {

            // The options act as a single choice: the clicked box is forced back to checked below,
            // so clicking a checked option cannot clear it, and choosing any option also checks
            // the WA parent.
            if (cbWaExpired.isChecked()) {
                cbWaAlmostExpired.setChecked(false);
                cbWaAll.setChecked(false);
            }
            checkBoxWa.setChecked(true);
            cbWaExpired.setChecked(true);
            // Choosing a status also checks every WA channel and recomputes Apply.
            setWaMultipleChannelSelected();

        } else if (v.getId() == R.id.cb_wa_almost_expired) {

            if (cbWaAlmostExpired.isChecked()) {
                cbWaExpired.setChecked(false);
                cbWaAll.setChecked(false);
            }
            checkBoxWa.setChecked(true);
            cbWaAlmostExpired.setChecked(true);
            setWaMultipleChannelSelected();

        } else if (v.getId() == R.id.cb_wa_all) {

            if (cbWaAll.isChecked()) {
                cbWaExpired.setChecked(false);
                cbWaAlmostExpired.setChecked(false);
            }
            checkBoxWa.setChecked(true);
            cbWaAll.setChecked(true);
            setWaMultipleChannelSelected();
        }
    }

    /**
     * Rebuilds myFilter from scratch, so keys seeded by getData or setWaOptions are replaced by
     * the current box states; returns the field itself.
     */
    private Set<String> generateDataResult() {
        myFilter.clear();
        setCbChannels();
        return myFilter;
    }

    /**
     * Collects the tag of each checked box from all six channel lists into a freshly cleared
     * myMultiFilter.
     */
    private Set<String> genrateMultipleDataResult() {
        myMultiFilter.clear();
        getDataFromMultipleChannel(containerMultipleWa);
        getDataFromMultipleChannel(containerMultipleLine);
        getDataFromMultipleChannel(containerMultipleFb);
        getDataFromMultipleChannel(containerMultipleCustom);
        getDataFromMultipleChannel(containerMultiplePeldavik);
        getDataFromMultipleChannel(containerMultipleIg);
        return myMultiFilter;
    }

    @Override
    public <T> T getDataFilterResult(String mode) {
        if (mode.equals(getTypeMode())) {
            return (T) myFilter;
        } else if (mode.equals("multiple_channel")) {
            return (T) myMultiFilter;
        } else {
            return null;
        }
    }

    /**
     * Adds or removes one key per parent box, then settles the WA keys, then lets checked channel
     * boxes add their source keys.
     */
    private void setCbChannels() {
        if (checkBoxCustom.isChecked()) {
            myFilter.add("custom");
        } else {
            myFilter.remove("custom");
        }
        if (checkBoxLine.isChecked()) {
            myFilter.add("line");
        } else {
            myFilter.remove("line");
        }
        if (checkBoxMessenger.isChecked()) {
            myFilter.add("fb");
        } else {
            myFilter.remove("fb");
        }
        if (checkBoxPeldavik.isChecked()) {
            myFilter.add("peldavik");
        } else {
            myFilter.remove("peldavik");
        }
        if (checkBoxIg.isChecked()) {
            myFilter.add("ig");
        } else {
            myFilter.remove("ig");
        }
        if (checkBoxTelegram.isChecked()) {
            myFilter.add("telegram");
        } else {
            myFilter.remove("telegram");
        }
        // A checked WA parent first adds "wa" and "wa_all"; the status checks below then swap
        // "wa_all" for the chosen status.
        if (checkBoxWa.isChecked()) {
            myFilter.add("wa");
            myFilter.add("wa_all");
        } else {
            myFilter.remove("wa_expired");
            myFilter.remove("wa_almost_expired");
            myFilter.remove("wa_all");
            myFilter.remove("wa");
        }

        // Example: WA checked with expired chosen ends as {"wa", "wa_expired"}. A checked option
        // adds "wa" even when the parent is unchecked, and if more than one option were checked
        // the later block would win, with all last.
        if (cbWaExpired.isChecked()) {
            myFilter.remove("wa");
            myFilter.remove("wa_expired");
            myFilter.add("wa");
            myFilter.add("wa_expired");
            myFilter.remove("wa_almost_expired");
            myFilter.remove("wa_all");
        }
        if (cbWaAlmostExpired.isChecked()) {
            myFilter.remove("wa");
            myFilter.remove("wa_almost_expired");
            myFilter.add("wa");
            myFilter.add("wa_almost_expired");
            myFilter.remove("wa_expired");
            myFilter.remove("wa_all");
        }
        if (cbWaAll.isChecked()) {
            myFilter.remove("wa");
            myFilter.remove("wa_all");
            myFilter.add("wa");
            myFilter.add("wa_all");
            myFilter.remove("wa_expired");
            myFilter.remove("wa_almost_expired");
        }

        // A checked channel can add its source key on top of what the parent boxes gave.
        getExtraData(containerMultipleWa, "wa");
        getExtraData(containerMultipleLine, "line");
        getExtraData(containerMultipleFb, "fb");
        getExtraData(containerMultipleCustom, "custom");
        getExtraData(containerMultiplePeldavik, "peldavik");
        getExtraData(containerMultipleIg, "ig");

    }

    /**
     * Adds source to myFilter when at least one child of container is checked; it never removes a
     * key.
     */
    private void getExtraData(ViewGroup container, String source) {
        boolean isCheck = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (((CheckBox) container.getChildAt(i)).isChecked()) {
                isCheck = true;
            }
        }
        // This comparison is the only test for the WA list.
        // Any other source is added once one of its channel boxes is checked, even with its parent
        // box unchecked. Example: one of three LINE channels checked leaves the LINE parent
        // unchecked but still adds "line".
        if (isCheck && container != this.containerMultipleWa) {
            myFilter.add(source);
        } else if (isCheck && (!cbWaExpired.isChecked() && !cbWaAlmostExpired.isChecked() && !cbWaAll.isChecked())) {
            // For WA channels this adds "wa" and "wa_all" only when no status option is chosen,
            // since otherwise setCbChannels has already set the WA keys.
            myFilter.add(source);
            myFilter.add("wa_all");
        }
    }

    /**
     * Every child needs a non-null tag for toString. As myMultiFilter is cleared first, the remove
     * branch matters only when two boxes share a tag, and then the later box decides.
     */
    private void getDataFromMultipleChannel(ViewGroup viewGroup) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) viewGroup.getChildAt(i);
            String checkId = checkBox.getTag().toString();
            if (checkBox.isChecked()) {
                myMultiFilter.add(checkId);
            } else {
                myMultiFilter.remove(checkId);
            }
        }
    }

    /**
     * Checks every WA channel box and recomputes Apply; used whenever WA or one of its status
     * options is chosen.
     */
    private void setWaMultipleChannelSelected() {
        for (int i = 0; i < containerMultipleWa.getChildCount(); i++) {
            ((CheckBox) containerMultipleWa.getChildAt(i)).setChecked(true);
        }
        setUpButtonApply();
    }

    /**
     * Only ever turns Apply off, and only when no box in any channel list is checked and Telegram
     * is unchecked. Other parent boxes are not consulted, so a parent with an empty list still
     * counts as nothing selected.
     */
    private void unSelectedChannel() {
        boolean noneChecked = true;
        for (int i = 0; i < containerMultipleWa.getChildCount(); i++) {
            if (((CheckBox) containerMultipleWa.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        for (int i = 0; i < containerMultipleLine.getChildCount(); i++) {
            if (((CheckBox) containerMultipleLine.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        for (int i = 0; i < containerMultipleFb.getChildCount(); i++) {
            if (((CheckBox) containerMultipleFb.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        for (int i = 0; i < containerMultipleCustom.getChildCount(); i++) {
            if (((CheckBox) containerMultipleCustom.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        if (checkBoxTelegram.isChecked()) {
            noneChecked = false;
        }
        for (int i = 0; i < containerMultiplePeldavik.getChildCount(); i++) {
            if (((CheckBox) containerMultiplePeldavik.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        for (int i = 0; i < containerMultipleIg.getChildCount(); i++) {
            if (((CheckBox) containerMultipleIg.getChildAt(i)).isChecked()) {
                noneChecked = false;
            }
        }
        if (noneChecked) {
            filterConfig.deactivatedButtonApply();
        }
    }

    private void setUpButtonApply() {
        // Rebuilds both sets from the current boxes before they are compared with the saved ones.
        Set<String> listData = generateDataResult();
        Set<String> listExtraData = genrateMultipleDataResult();
        //get saved data from presenter
        Set<String> dataResult = presenter.getChannel();
        Set<String> dataMultipleResult = presenter.getMultipleChannel();
        //check activated button apply
        boolean isActivateApply = true;
        // Apply stays off when both rebuilt sets equal the saved ones; if either saved set is null
        // the comparison is skipped. Example: saved {"line"} and {"line_12"}; unchecking and
        // rechecking the single LINE channel restores both sets, so Apply turns off.
        if (dataResult != null && dataMultipleResult != null) {
            if (dataResult.equals(listData) && dataMultipleResult.equals(listExtraData)) {
                isActivateApply = false;
            }
        }
        // An empty selection also keeps Apply off, even when it differs from a non-empty saved
        // selection.
        if (listData.size() == 0 && listExtraData.size() == 0) {
            isActivateApply = false;
        }
        applyButton(isActivateApply);
    }

    @Override
    public void applyButton(boolean isActive) {
        if (isActive) {
            filterConfig.activatedButtonApply();
        } else {
            filterConfig.deactivatedButtonApply();
        }
    }

    @Override
    public void showErrorMessage(String message) {
    }
}
