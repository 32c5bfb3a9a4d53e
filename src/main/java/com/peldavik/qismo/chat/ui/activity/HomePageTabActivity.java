/*
 * Runs the app's home screen: a tabbed room list in a ViewPager, plus a navigation drawer, room
 * search and filter, an agent availability switch, a take-over button, an unresolved-customer
 * counter and a connection indicator. The activity implements HomePresenterImpl.View, so it sends
 * its requests to one lazily created presenter and updates its widgets in the callbacks it
 * implements. The isSearch and isFilter flags decide how many pages setViewPager builds, and each
 * mode change sets the other flag to false. EventBus subscribers pick up message counts, errors,
 * incoming comments and connectivity changes. Two refresh jobs are scheduled from initView and
 * cancelled in onDestroy.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.checkavailability.AvailabilityResponse;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.event.ConnectionEvent;
import com.lordera.agent.data.model.event.ErrorEvent;
import com.lordera.agent.data.model.event.MessageEvent;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.resolved.UnresolvedResponse;
import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.service.MultichannelRefreshingListService;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.ui.base.PresenterProvider;
import com.lordera.agent.ui.common.OnRefreshListListener;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.dialog.CustomInfoDialog;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.ChatConstant;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.HomePresenterImpl;
import com.peldavik.qismo.chat.service.FirebaseService;
import com.peldavik.qismo.chat.service.MultichannelJobService;
import com.peldavik.qismo.chat.ui.adapter.viewpager.HomePagerAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.util.RatingUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Also serves as the OnRefreshListListener, and passes itself to each HomePagerAdapter it creates.
 */
public class HomePageTabActivity extends BaseActivity implements PresenterInjector<HomePresenterImpl>, HomePresenterImpl.View, OnRefreshListListener {
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private HomePresenterImpl presenter;
    /**
     * Search and filter never stay on together: the handlers that turn one mode on set the other
     * flag to false.
     */
    private boolean isFilter = false;
    private boolean isSearch = false;
    /**
     * Holds which drawer item was tapped while the drawer was open: 1 inbox, 2 analytics, 3
     * settings, 4 profile, 5 disabled-feature notice. onDrawerClosed acts on it and resets it to
     * 0, so the navigation happens only once the drawer has finished closing.
     */
    private int navItemMode = 0;
    /**
     * Static so other classes can read it; it becomes true only when the second scheduled job is
     * accepted, and finishJobService clears it.
     */
    public static boolean IS_JOB_ACTIVE;
    /**
     * One-shot triggers read by getAvailableStatus; they allow an availability dialog and are
     * reset after each status response.
     */
    private boolean isInboxClicked = false;
    private boolean isRefreshList = false;
    /**
     * Copied from SessionManager at startup and cleared in the first onPause, so the first-open
     * availability dialog can only appear while the first resume is active.
     */
    private boolean isFirstOpen = false;

    private CircleImageView imgNavAvatar;
    private TextView tvNavUserName, textTakeOver;
    private View btnAccountManagement, tvInbox, tvAnalytics, tvSetting, btnLogout, takeOver, containerTakeOver,
            containerCustomerText, unstableIndicator, btnInfoUnresolved;
    private TextView textUnResolveCount;
    private ViewPager viewPager;
    private Menu menu;
    private DrawerLayout mainDrawer;
    private NavigationView navDrawer;
    private TabLayout tabLayout;
    private SearchView searchView;
    private Switch online;
    private CustomProgressDialog progressDialog;
    private TextView textTakeOverCounter;
    private UserRepository userRepository;
    private JobScheduler jobScheduler;
    /**
     * Handle of the background task started in each onResume; onPause cancels it.
     */
    private ScheduledFuture<?> scheduledUnResolvedCount;
    private HomePagerAdapter adapter;
    /**
     * The pending delayed count refresh; it is kept so a new incoming comment can cancel it before
     * posting a new one.
     */
    private Runnable runTotalUnserved;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a caller outside an activity, such as a service or the
     * application context, start this screen.
     */
    public static void generateIntent(Context context) {
        context.startActivity(new Intent(context, HomePageTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every activity already in the task, so this screen
     * becomes its only root.
     */
    public static void generateIntentClearTask(Context context) {
        context.startActivity(new Intent(context, HomePageTabActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_home_page_tab;
    }

    @Override
    public HomePresenterImpl createPresenter() {
        // All four repositories and the filter handler come from the ChatMultichannel singleton;
        // 25 is passed through as the presenter's last constructor argument.
        return new HomePresenterImpl(this, ChatMultichannel.getInstance().getMultichannelRepository(),
                ChatMultichannel.getInstance().getChatRoomRepository(),
                ChatMultichannel.getInstance().getUserRepository(),
                ChatMultichannel.getInstance().getFilterHandler(), 25);
    }

    @SuppressWarnings("unchecked")
    @Override
    public HomePresenterImpl obtainPresenter(Class<?> presenterClazz) {
        // May run before initComponent, so it creates the presenter first; PresenterProvider then
        // always receives an existing instance.
        setupPresenter();
        return PresenterProvider.obtain(presenter, this, presenterClazz);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        // Clears the window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        // finish() only asks for the activity to close, so the steps below still run after a
        // forced update.
        appForceUpdateCheck();
        // Must be assigned before loginCheck, which reads the token and account id from it.
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        setupPresenter();
        loginCheck();
        if (SessionManager.isIsFirstOpen()) {
            isFirstOpen = true;
        }
        removeBadgeIcon();
        FirebaseService.registerDeviceToken();
        requestNotificationPermission();
    }

    /**
     * Synchronized with a null check, so exactly one presenter is built no matter whether
     * obtainPresenter or initComponent calls first.
     */
    private synchronized void setupPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from Android 13 (TIRAMISU), so older
        // devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PeldavikPermissionsUtil.requestNotificationPermission(this);
        }
    }

    private void appForceUpdateCheck() {
        if (PeldavikConstant.APP_FORCE_UPDATE) {
            // Sets the stored open count to its maximum before closing the screen.
            SharedPrefAppConfig.getInstance().setAppOpenCount(SharedPrefAppConfig.MAX_OPEN_APP);
            finish();
        }
    }

    private void loginCheck() {
        // An empty token or an account id of 0 means no usable session; either one triggers the
        // same local logout sequence.
        if (userRepository.getTokenQismo().equalsIgnoreCase("") ||
                userRepository.getAccountId() == 0) {
            Toast.makeText(getApplicationContext(), "Please login again", Toast.LENGTH_SHORT).show();
            FirebaseService.removeDeviceToken();
            Chat.getInstance().onForceLogout();
            PeldavikCore.clearUser();
            // The method neither returns early nor finishes the activity, so initComponent goes on
            // after this logout.
            userRepository.logout();
        }
    }

    private void toolbar() {
        Objects.requireNonNull(getSupportActionBar()).setTitle("Inbox");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showInfoDialogAfterLogin(boolean isOnline) {
        // Returns early unless the session is logged in as an agent, so supervisors and admins
        // never see this dialog.
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            return;
        }
        CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        if (isOnline) {
            // Both branches pass dialog type 2 with the info icon; only the title and text depend
            // on the availability.
            alertDialog.customInfo(2, R.drawable.ic_info_outline,
                    "Your availability is On", "You'll be receiving customers to serve in this mode");
        } else {
            alertDialog.customInfo(2, R.drawable.ic_info_outline,
                    "Your availability is Off", "You need to set this mode to 'on' to start receiving customers to serve");
        }
    }

    @Override
    public void findView() {
        mainDrawer = findViewById(R.id.main_layout);
        navDrawer = findViewById(R.id.nv_drawer);
        // The avatar, name and account button sit in the drawer's first header view, not in the
        // activity layout, so they are looked up there.
        imgNavAvatar = navDrawer.getHeaderView(0).findViewById(R.id.img_nav_avatar);
        tvNavUserName = navDrawer.getHeaderView(0).findViewById(R.id.tv_nav_username);
        btnAccountManagement = navDrawer.getHeaderView(0).findViewById(R.id.btn_account_management);
        online = findViewById(R.id.online);
        tvInbox = findViewById(R.id.tv_inbox);
        tvAnalytics = findViewById(R.id.tv_analytics);
        tvSetting = findViewById(R.id.tv_setting);
        btnLogout = findViewById(R.id.tv_logout);
        takeOver = findViewById(R.id.btn_take_over);
        textTakeOver = findViewById(R.id.text_take_over);
        textTakeOverCounter = findViewById(R.id.text_take_over_counter);
        containerTakeOver = findViewById(R.id.container_bottom);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        searchView = findViewById(R.id.search_view_layout);
        containerCustomerText = findViewById(R.id.container_customer_text);
        textUnResolveCount = findViewById(R.id.unresolve_count);
        btnInfoUnresolved = findViewById(R.id.btn_info_unresolved_customer);
        unstableIndicator = findViewById(R.id.unstable_indicator);
    }

    @Override
    public void initView() {
        toolbar();
        mainDrawer.setBackground(null);
        navDrawer.setBackground(null);
        // Sessions that are not agents get the customer text and no take-over button or
        // availability switch; agents keep the switch.
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            containerCustomerText.setVisibility(View.VISIBLE);
            takeOver.setVisibility(View.GONE);
            hideOrShowToggleStatus(View.GONE);
        } else {
            hideOrShowToggleStatus(View.VISIBLE);
        }
        setSearchViewComponent();
        // false keeps whichever tab is selected rather than jumping back to the first one.
        setViewPager(false);
        scheduleJob();
        appRating();
    }

    private void hideOrShowToggleStatus(int visibility) {
        findViewById(R.id.availability).setVisibility(visibility);
        online.setVisibility(visibility);
    }


    private void setSearchViewComponent() {
        AutoCompleteTextView searchEdit = searchView.findViewById(R.id.search_src_text);
        searchEdit.setTypeface(ResourcesCompat.getFont(this, R.font.inter_regular));
        // applyDimension with COMPLEX_UNIT_PX returns 15 unchanged, and the one-argument
        // setTextSize reads it as sp, so the query text is 15sp.
        searchEdit.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                15, getResources().getDisplayMetrics()));
        searchEdit.setTextColor(ContextCompat.getColor(this, R.color.list_title_message));
        searchEdit.setHintTextColor(ContextCompat.getColor(this, R.color.colorGray));
    }

    private void setViewPager(boolean setOnInbox) {
        // Page count: 1 while searching, 4 for sessions that are not agents, 2 for agents. For
        // example, a supervisor who is not searching gets 4 tabs and an offscreen limit of 4.
        int limit = isSearch ? 1 : (SessionManager.isLoginNot(SessionManager.AGENT) ? 4 : 2);
        // Old listeners are cleared first, so repeated calls do not stack duplicate tab and page
        // listeners.
        tabLayout.clearOnTabSelectedListeners();
        viewPager.clearOnPageChangeListeners();
        if (isSearch) {
            tabLayout.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            // Search mode hides the tabs and shows the search field; a new adapter is created when
            // the pager already has child views, otherwise the existing one is notified.
            if (viewPager.getChildCount() >= 1) {
                adapter = new HomePagerAdapter(getSupportFragmentManager(), limit, this);
                viewPager.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            // Outside search mode, a new adapter is built when the pager's child view count
            // differs from the tab count, for example after leaving search; otherwise the current
            // adapter is refreshed.
            if (viewPager.getChildCount() != limit) {
                adapter = new HomePagerAdapter(getSupportFragmentManager(), limit, this);
                viewPager.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        // Search mode always shows page 0; otherwise the current tab is kept unless setOnInbox
        // asks for the first tab, as onReset does.
        int tabSelected = 0;
        if (!isSearch) {
            if (!setOnInbox) {
                tabSelected = tabLayout.getSelectedTabPosition();
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
            // setupWithViewPager rebuilds the tabs from the adapter, so the saved position is
            // selected again after it.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.selectTab(tabLayout.getTabAt(tabSelected));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }
        // Matching the offscreen limit to the page count keeps every tab's page alive while
        // switching.
        viewPager.setOffscreenPageLimit(limit);
        viewPager.setCurrentItem(tabSelected);
    }

    private void progressBar() {
        // A new dialog is created on every call and cannot be dismissed by tapping outside;
        // hideProgressDialog closes it and drops the reference.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void listener() {
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, mainDrawer, R.string.Open, R.string.Close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the keyboard before the drawer animates, then refreshes the remote config
                // each time the drawer opens.
                hideSearchKeyboard();
                super.onDrawerOpened(drawerView);
                presenter.getConfig(true);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The screen for the tapped item is opened only after the drawer has finished
                // closing; mode 1 (inbox) falls through to the reset and opens nothing.
                if (navItemMode == 2) {
                    navItemMode = 0;
                    AnalyticAdminActivity.generateIntent(HomePageTabActivity.this);
                } else if (navItemMode == 3) {
                    navItemMode = 0;
                    SettingsActivity.generateIntent(HomePageTabActivity.this);
                } else if (navItemMode == 4) {
                    navItemMode = 0;
                    ProfileActivity.generateIntent(HomePageTabActivity.this);
                } else if (navItemMode == 5) {
                    navItemMode = 0;
                    CustomAlertDialog dialog = new CustomAlertDialog(HomePageTabActivity.this);
                    dialog.isFailed(getResources().getString(R.string.disble_feture));
                    dialog.setTextBtnClose("Close");
                } else {
                    navItemMode = 0;
                }
            }
        };
        mainDrawer.clearAnimation();
        mainDrawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // Runs after syncState so that the custom navigation icon replaces the one the toggle
        // applied.
        toolbar.setNavigationIcon(R.drawable.ic_nav_icon);

        // When the click fires the switch already shows its new state, so isChecked() is the
        // availability being requested.
        online.setOnClickListener(view -> presenter.setUserStatus(online.isChecked()));

        tvInbox.setOnClickListener(view -> {
            // Close the drawer and reload the room list
            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                mainDrawer.closeDrawer(GravityCompat.START);
                // Mode 1 only marks the close as handled; the inbox is already this screen.
                navItemMode = 1;
            }
            if (SessionManager.isAgent()) {
                presenter.getUserStatus();
                // Lets the coming status response show an availability dialog for this tap.
                isInboxClicked = true;
            }
            presenter.resetListRooms();
        });

        btnAccountManagement.setOnClickListener(view -> {
            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                mainDrawer.closeDrawer(GravityCompat.START);
                // The profile screen opens in onDrawerClosed once mode 4 is seen.
                navItemMode = 4;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private Runnable runnable;

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than 3 characters are ignored, except the empty string, which
                // resets the results. For example, "ab" does nothing and "abc" searches; nothing
                // runs unless search mode is on.
                if (query.length() >= 3 || query.equals("")) {
                    if (isSearch) {
                        presenter.setSearchRoom(query, true, isFilter);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Debounce: search only after typing pauses
                if (runnable != null) {
                    PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
                }
                // Each keystroke cancels the pending search and schedules a new one 1200 ms later,
                // so typing "abcd" quickly runs a single search for "abcd". Every runnable
                // captures its own newText.
                PeldavikAndroidUtil.runOnUIThread(runnable = () -> {
                    if (newText.length() >= 3 || newText.equals("")) {
                        if (isSearch) {
                            presenter.setSearchRoom(newText, true, isFilter);
                        }
                    }
                }, 1200);

                return true;
            }
        });

        takeOver.setOnClickListener(view -> {
            // Shows the progress dialog, then asks the presenter with isAutoTakeOver set to true;
            // the setButtonTakeOver and errorTakeOver callbacks both hide the dialog.
            progressBar();
            checkTakeOverEnable(true);
        });

        btnInfoUnresolved.setOnClickListener(view -> {
            CustomInfoDialog alertDialog = new CustomInfoDialog(this);
            alertDialog.setTitle(this.getResources().getString(R.string.dialog_info_title_unresolved));
            alertDialog.setDescription(this.getResources().getString(R.string.dialog_info_unresolved));
            alertDialog.show();
        });

    }

    private void checkTakeOverEnable(boolean isAutoTakeOver) {
        // Take-over is only checked while the search field is hidden; during search the take-over
        // bar is hidden.
        if (searchView.getVisibility() == View.GONE) {
            presenter.getTakeOverEnable(isAutoTakeOver);
        } else {
            containerTakeOver.setVisibility(View.GONE);
        }
    }

    @Override
    public void setButtonTakeOver(boolean isAgentTakeOver, boolean isTakeOverNow) {
        hideProgressDialog();
        // Take-over not allowed: the bar is hidden, and an error is shown only for an explicit
        // request. Take-over allowed: the bar is shown, and an explicit request goes straight on
        // to presenter.takeOverAgent().
        if (!isAgentTakeOver) {
            containerTakeOver.setVisibility(View.GONE);
            if (isTakeOverNow) {
                new CustomAlertDialog(this).isFailed("get takeover is disabled");
            }
        } else {
            containerTakeOver.setVisibility(View.VISIBLE);
            if (isTakeOverNow) {
                presenter.takeOverAgent();
            }
        }
    }

    @Override
    public void errorTakeOver(Throwable throwable) {
        hideProgressDialog();
    }

    @Override
    public void setProfile(Profile profile) {
        // When the profile's user type differs from the stored login type, the presenter and the
        // session are switched to the profile's type before the header is filled in.
        if (SessionManager.isLoginNot(profile.getDataProfile().getType())) {
            presenter.setUser(this, profile.getDataProfile().getType());
            SessionManager.setLogin(profile.getDataProfile().getType());
        }
        tvNavUserName.setText(profile.getDataProfile().getName());
        ImageManager.renderLargeAvatar(profile
                .getDataProfile().getAvatarUrl(), imgNavAvatar);
    }

    @Override
    public void onBackPressed() {
        // A fragment back stack is popped first; with an empty stack, back steps one tab left each
        // time and closes the screen only from the first tab, for example tab 2 to 1 to 0, then
        // finish.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, false);
            } else {
                finish();
            }

        } else {
            getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        // onGetChannel, setSearchView and setMenuIcon read this stored menu, so they rely on
        // onCreateOptionsMenu having run.
        this.menu = menu;
        menu.findItem(R.id.expiredWaIcon)
                .setVisible(ChatConstant.IS_WA_CHANNEL_FOUND && userRepository.getUserType() != SessionManager.AGENT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first, so a tap on the navigation icon opens
        // the drawer instead of reaching the switch below.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.expiredWaIcon:
                BulkResolveWaActivity.generateIntent(this);
                return true;
            case R.id.searchIcon:
                setSearchView();
                return true;
            case R.id.filterIcon:
                FilterActivity.generateIntent(this);
                overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGetChannel(boolean isFound) {
        menu.findItem(R.id.expiredWaIcon).setVisible(isFound && userRepository.getUserType() != SessionManager.AGENT);
    }

    private void setSearchView() {
        if (!isSearch) {
            // Entering search detaches the filtered room request and resets the filter icon, then
            // starts an empty search.
            presenter.onDetachRoomsApiFilter();
            menu.findItem(R.id.filterIcon).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_filter));
            presenter.setSearchRoom("", true, isFilter);
        } else {
            // Leaving search clears the field, which also fires onQueryTextChange; its delayed
            // search runs only if isSearch is still true 1200 ms later. The presenter is then told
            // to stop searching.
            searchView.setQuery("", true);
            presenter.setSearchRoom(null, false, isFilter);
        }
    }

    private void setMenuIcon() {
        // An active filter forces search off and clears the query, so the two modes never stay on
        // together.
        if (isFilter) {
            menu.findItem(R.id.filterIcon).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_filter_active));
            isSearch = false;
            searchView.setQuery("", true);
        } else {
            menu.findItem(R.id.filterIcon).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_filter));
        }
    }

    @Override
    public void onFilterActive(boolean isFilter) {
        // Acts only when the state really changes, so repeated callbacks do not rebuild the pager;
        // the take-over check passes false and never takes customers on its own.
        if (this.isFilter != isFilter) {
            this.isFilter = isFilter;
            isSearch = false;
            setViewPager(false);
            setMenuIcon();
            checkTakeOverEnable(false);
        }
    }

    @Override
    public void onSearchActive(boolean isSearch) {
        // Mirrors onFilterActive: turning search on or off clears the filter flag and rebuilds the
        // pager for the new page count.
        if (this.isSearch != isSearch) {
            this.isSearch = isSearch;
            isFilter = false;
            setViewPager(false);
            setMenuIcon();
            checkTakeOverEnable(false);
        }
    }

    @Override
    public void onClearFiltered() {
        // Keeps the current tab, unlike onReset, which passes true and returns to the first tab.
        isSearch = false;
        isFilter = false;
        setViewPager(false);
        setMenuIcon();
        checkTakeOverEnable(false);
    }

    @Override
    public void onReset() {
        isSearch = false;
        isFilter = false;
        setViewPager(true);
        setMenuIcon();
        checkTakeOverEnable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity check runs only once this activity is registered on EventBus, so its
        // result can reach onConnection.
        if (EventBus.getDefault().isRegistered(this)) {
            ChatMultichannel.getInstance().getConnectivity().isConnectedFast();
        }

        // Profile, role-based counts and channels are requested off the main thread; the take-over
        // check is posted back to the UI thread because it touches views.
        scheduledUnResolvedCount = PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            presenter.getProfile();
            if (SessionManager.isAgent()) {
                presenter.getUserStatus();
                presenter.getTotalUnresolved();
                PeldavikAndroidUtil.runOnUIThread(() -> checkTakeOverEnable(false));
            } else if (SessionManager.isAdmin()) {
                presenter.getTotalAdminUnresolved();
            } else {
                presenter.getTotalSpvUnresolved();
            }
            presenter.getChannels();
        });
        // Features and config are requested on the calling thread on every resume.
        presenter.getFeatures();
        presenter.getConfig(true);
    }


    @Override
    public void onGetConfig(JsonObject config) {
        // Only agents are affected; a null config or one without the key leaves the switch as it
        // is, and true hides it.
        if (SessionManager.isAgent()) {
            if (config != null && config.has("hide_agent_toggle_status")) {
                boolean hideToggleStatus = config.get("hide_agent_toggle_status").getAsBoolean();
                hideOrShowToggleStatus(hideToggleStatus ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void getUnresolvedCount(UnresolvedResponse response) {
        // Agent and admin count responses both go through updateTextUnresolvedCount.
        updateTextUnresolvedCount(response.getUnresolvedCount());
    }

    @Override
    public void getAdminUnresolvedCount(UnresolvedResponse response) {
        updateTextUnresolvedCount(response.getUnresolvedCount());
    }


    @Override
    public void hideProgressDialog() {
        // Returns once the activity is destroyed, so no dialog call is made on a window that is
        // gone; the null assignment makes the next progressBar build a fresh dialog.
        if (isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void takeOverAgent(UnresolvedResponse response) {
        // After a take-over the count is refreshed and the presenter is told to scroll its list
        // back to the first room.
        updateTextUnresolvedCount(response.getUnresolvedCount());
        presenter.setScrollToFirst(true);
    }

    @Override
    public void showErrorMessage(Throwable throwable) {
        // A null throwable is ignored entirely, so any progress dialog stays on screen.
        if (throwable != null) {
            Log.e(this.getClass().getName(), "showErrorMessage: " + throwable.getMessage());
            hideProgressDialog();
        }
    }

    @Override
    public void showInfoDialog(String message) {
        new CustomAlertDialog(this).isInfo(message);
    }

    @Override
    public void setAvailableStatus(SetAvailablilityResponse response) {
        online.setChecked(response.getData().isIsAvailable());
        online.setText(response.getData().isIsAvailable() ? "Online" : "Offline");
        // Type 1 with the success icon confirms a change the user asked for.
        showDialogAvailability(1, response.getData().isIsAvailable(), R.drawable.ic_sucess);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void getAvailableStatus(AvailabilityResponse availabilityResponse) {
        // Compares the server state with the switch before updating it. First open, or a match
        // after an inbox tap or refresh: info dialog. A mismatch after a tap or refresh: type 4
        // change dialog, e.g. switch on, server off gives "Not Available". Otherwise no dialog is
        // shown.
        if (isFirstOpen || (online.isChecked() == availabilityResponse.getData().isIsAvailable() && (isInboxClicked || isRefreshList))) {
            showInfoDialogAfterLogin(availabilityResponse.getData().isIsAvailable());
        } else if (online.isChecked() != availabilityResponse.getData().isIsAvailable() && (isInboxClicked || isRefreshList)) {
            showDialogAvailability(4, availabilityResponse.getData().isIsAvailable(), R.drawable.ic_info_outline);
        }
        // Both triggers are reset, so each tap or refresh produces at most one dialog.
        isInboxClicked = false;
        isRefreshList = false;
        // Updated only after the comparison above, which needs the switch's old state.
        online.setChecked(availabilityResponse.getData().isIsAvailable());
        online.setText(availabilityResponse.getData().isIsAvailable() ? "Online" : "Offline");
    }

    private void showDialogAvailability(int type, boolean available, int imgResources) {
        CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        if (available) {
            alertDialog.customInfo(type, imgResources, "Agent Status: Available ", " Your status is now changed to available");
        } else {
            alertDialog.customInfo(type, imgResources, "Agent Status: Not Available ", " Your status is now changed to not available");
        }
    }

    private void updateTextUnresolvedCount(String newUnResolveCount) {
        hideProgressDialog();
        // A null or empty count makes it request the agent total again rather than show nothing.
        if (newUnResolveCount == null || newUnResolveCount.equals("")) {
            presenter.getTotalUnresolved();
            return;
        }
        // For an agent session whose take-over label differs from the count, the bar is rechecked
        // and relabelled and the counter set; in every other case textUnResolveCount is set only
        // when its text differs.
        String unServedCount = presenter.getTotalUnserved(newUnResolveCount);
        if (SessionManager.isAgent() && !textTakeOver.getText().equals(unServedCount)) {
            checkTakeOverEnable(false);
            textTakeOver.setText("Get Customers");
            textTakeOverCounter.setText(unServedCount);
        } else if (!textUnResolveCount.getText().equals(unServedCount)) {
            textUnResolveCount.setText(unServedCount);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scheduledUnResolvedCount != null) {
            // cancel(true) may interrupt the background task if it is still running.
            scheduledUnResolvedCount.cancel(true);
        }
        isFirstOpen = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The presenter is detached on every stop and used again in the next onResume.
        presenter.onDetach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears stored filter data and the profile subscription, then cancels the scheduled jobs.
        presenter.getFilterClearData(getApplicationContext());
        presenter.onDetachProfile();
        finishJobService();
    }

    private void scheduleJob() {
        jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, MultichannelRefreshingListService.class);
        // Schedules two jobs, ids 999998 for the list refresh service and 999999 for the job
        // service; scheduling an id that already exists replaces that job, so repeated calls do
        // not add copies.
        JobInfo jobInfo = getJobInfo(999998, componentName);
        int resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("get refresh log", "Resfresh scheduled job successfully!");
        }

        ComponentName componentReceiver =
                new ComponentName(getApplicationContext(), MultichannelJobService.class);
        jobInfo = getJobInfo(999999, componentReceiver);

        resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            // Only acceptance of the second job sets IS_JOB_ACTIVE; the first job's result is only
            // logged.
            IS_JOB_ACTIVE = true;
            Log.d("get log", "Scheduled job successfully!");
        }

    }

    private void appRating() {
        RatingUtils ratingUtils = new RatingUtils(this, SharedPrefAppConfig.getInstance());
        ratingUtils.getAppRating();
    }

    private void hideSearchKeyboard() {
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private JobInfo getJobInfo(int refreshId, ComponentName componentName) {
        JobInfo jobInfo;
        // From Android N a one-shot job is built with the same minimum latency and deadline; older
        // versions get a periodic job with a 5000 ms interval. setPersisted keeps either one
        // across reboots, which the platform allows only when the app holds
        // RECEIVE_BOOT_COMPLETED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // One-shot job that runs after 5 seconds
            jobInfo = new JobInfo.Builder(refreshId,
                    componentName)
                    .setMinimumLatency(5 * 1000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(5 * 1000)
                    .setPersisted(true)
                    .build();
        } else {
            jobInfo = new JobInfo.Builder(refreshId,
                    componentName)
                    .setPeriodic(5 * 1000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
        }
        return jobInfo;
    }

    private void finishJobService() {
        if (jobScheduler != null) {
            // cancelAll cancels every job this app has scheduled, not only the two from
            // scheduleJob.
            jobScheduler.cancelAll();
        }
        IS_JOB_ACTIVE = false;
    }

    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // The event's message text is used as the new count string.
        updateTextUnresolvedCount(messageEvent.getMessage());
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // EventBus may deliver on a background thread, so the unauthorized dialog is posted to the
        // UI thread.
        PeldavikAndroidUtil.runOnUIThread(() -> UnauthorizedUtils.openDialog(HomePageTabActivity.this, errorEvent.getThrowable()));
    }

    @Subscribe
    public void onReceivedComment(PeldavikCommentReceivedEvent receivedEvent) {
        // Once the presenter accepts the comment, the count refresh is pushed back 30 s; a burst
        // of comments gives one role-based refresh 30 s after the last.
        presenter.validateChatRoom(receivedEvent.getPeldavikComment(), () -> {
            if (runTotalUnserved != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runTotalUnserved);
            }
            PeldavikAndroidUtil.runOnUIThread(runTotalUnserved = () -> {
                if (SessionManager.isAgent()) {
                    presenter.getTotalUnresolved();
                } else if (SessionManager.isAdmin()) {
                    presenter.getTotalAdminUnresolved();
                } else {
                    presenter.getTotalSpvUnresolved();
                }
            }, 30 * 1000);
        });

    }

    @Override
    public void onRefreshList() {
        // Lets the coming status response show an availability dialog; only agents request their
        // status.
        isRefreshList = true;
        if (SessionManager.isAgent()) {
            presenter.getUserStatus();
        }
    }

    @Override
    public void onGetFeature(List<FeaturesItem> featuresItems) {
        for (FeaturesItem features : featuresItems) {
            // Feature status 2 hides the item, 3 shows it but a tap only brings up the disabled
            // notice, and any other value shows a working item. Unknown sections are ignored, and
            // each call replaces the earlier click listeners.
            switch (features.getSection()) {
                case "LOGOUT":
                    btnLogout.setVisibility((features.getStatus() == 2) ? View.GONE : View.VISIBLE);
                    btnLogout.setOnClickListener(view -> {
                        if (features.getStatus() == 3) {
                            showDialogDisableFeature();
                        } else {
                            // The local session is cleared whatever the result; success only
                            // changes the toast text.
                            presenter.logoutUser(success -> {
                                FirebaseService.removeDeviceToken();
                                PeldavikCore.clearUser();
                                ChatMultichannel.getInstance().getUserRepository().logout();
                                Chat.getInstance().onForceLogout();
                                Toast.makeText(HomePageTabActivity.this, (success)
                                        ? "Logout Success"
                                        : "Failed to reset your status", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                    break;
                case "ANALYTICS":
                    tvAnalytics.setVisibility((features.getStatus() == 2) ? View.GONE : View.VISIBLE);
                    tvAnalytics.setOnClickListener(view -> {
                        if (features.getStatus() == 3) {
                            showDialogDisableFeature();
                        } else {
                            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                                mainDrawer.closeDrawer(GravityCompat.START);
                                navItemMode = 2;
                            }
                        }
                    });
                    break;
                case "SETTING":
                    tvSetting.setVisibility((features.getStatus() == 2) ? View.GONE : View.VISIBLE);
                    tvSetting.setOnClickListener(view -> {
                        if (features.getStatus() == 3) {
                            showDialogDisableFeature();
                        } else {
                            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                                mainDrawer.closeDrawer(GravityCompat.START);
                                navItemMode = 3;
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void showDialogDisableFeature() {
        // Does nothing when the drawer is closed; otherwise mode 5 makes onDrawerClosed show the
        // disabled-feature dialog.
        if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
            mainDrawer.closeDrawer(GravityCompat.START);
            navItemMode = 5;
        }
    }

    @Subscribe
    public void onConnection(ConnectionEvent connectionEvent) {
        // Events can come before findView has run, so a missing indicator is skipped.
        if (unstableIndicator == null) {
            return;
        }
        // A fast connection hides the unstable indicator and a slow one shows it, on the UI
        // thread.
        PeldavikAndroidUtil.runOnUIThread(() -> unstableIndicator.setVisibility(connectionEvent.isFast() ? View.GONE : View.VISIBLE));
    }

    @Override
    public void showCustomerRoom(CustomerRoom customerRoom) {
        // Reposted on EventBus for any other subscriber to this type.
        EventBus.getDefault().post(customerRoom);
    }

    @Override
    public void onChatRoomUpdated(PeldavikChatRoom peldavikChatRoom) {
        EventBus.getDefault().post(peldavikChatRoom);
    }

    public void removeBadgeIcon() {
        // The stored badge total is set to 0 first; when removeCount returns false, a count of 0
        // is applied instead.
        new SharedPreferencesAuthority(this).setBadgeTotal(0);
        if (!ShortcutBadger.removeCount(this)) {
            ShortcutBadger.applyCount(this, 0);
        }
    }

}
