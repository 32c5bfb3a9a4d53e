package com.peldavik.qismo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.LoginEmailActivity;
import com.peldavik.qismo.chat.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Base of the job tests: the app runs under Robolectric as the start runs it, against the server stand-in
 * in-process. The server keeps one loopback port for the whole JVM (the SDK's server setting
 * {@code qismo.sdk.url} is read once) and is restarted with a fresh seed state, its app paid for, before each test.
 * Screens are driven as a user drives them: taps and typing on the real views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String ADMIN = "admin@demo.test", AGENT = "agent@demo.test", SPV = "spv@demo.test";
    public static final String APP_ID = "demo-inbox";
    private static StubServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // A spinner reports a new selection once, from its layout, as on Android (Robolectric's shadow
        // otherwise also reports it at once, so a screen sees every selection twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("qismo.sdk.url", server.url());
        }
    }

    /** The server stand-in with a fresh state; its url stays the same. */
    protected static StubServer server() {
        return server;
    }

    /**
     * Android installs the manifest's content providers (Firebase's init provider among them) as the
     * process starts; Robolectric creates them only on demand, so the host does it here.
     */
    public static void installProviders() throws Exception {
        // As on a device, the public folders lie inside the external storage (the host keeps them apart).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
        }
    }

    @Before
    public void freshServer() throws Exception {
        installProviders();
        int port = java.net.URI.create(server.url()).getPort();
        server.stop();
        server = StubServer.start(port);
        stub.server.Payment.setPaid(server, true);
    }

    @After
    public void destroyScreens() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        endProcess();
    }

    /**
     * The JVM (Android's process) outlives a test, and with it the static state of the app and its SDK:
     * the singletons and flags that carry a session over go as they go when Android ends the process (the
     * next test's Chat.onCreate builds them anew).
     */
    private static void endProcess() {
        com.peldavik.sdk.chat.core.PeldavikCore.clearUser();
        com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager.getInstance().setLastChatActivity(false, 0);
        Object[][] fields = {{com.lordera.agent.ChatMultichannel.class, "INSTANCE", null},
                {com.lordera.agent.data.datastore.local.SharedPrefAppConfig.class, "instance", null},
                {com.lordera.agent.data.datastore.local.SharedPrefFilter.class, "instance", null},
                {com.lordera.agent.util.config.ColorUtil.class, "INSTANCE", null},
                {com.lordera.agent.util.PeldavikConstant.class, "CHANNELS_ID", ""},
                {com.lordera.agent.util.PeldavikConstant.class, "APP_FORCE_UPDATE", false},
                {com.lordera.agent.util.PeldavikConstant.class, "FEATURE", null},
                {com.lordera.agent.util.SessionManager.class, "login", 0},
                {com.lordera.agent.handler.NotificationHandler.class, "USER_NAME_LOGIN", ""},
                {com.lordera.agent.util.remote.UnauthorizedUtils.class, "dialog", null},
                {com.lordera.agent.service.MultichanneAudioNotification.class, "audioId", 0L},
                {HomePageTabActivity.class, "IS_JOB_ACTIVE", false}};
        try {
            for (Object[] field : fields) {
                java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                f.set(null, field[2]);
            }
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates, starts and resumes an activity as Android does for the given Intent. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the activity that the app started last, and checks that it is of the given type. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = waitForStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " but the app started " + next.getComponent().getClassName());
        }
        return launch(type, next);
    }

    /** Waits for the next Intent that the app fires at an activity (the system's permission request passed over). */
    protected Intent waitForStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    /** Runs the main looper's due work, its clock kept in step with real time. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (on the main looper's clock and in real time) until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        click(view);
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.setText(text);
        idle();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The launcher flow up to the email login screen: Splash, then Intro, then its email button. */
    protected LoginEmailActivity openEmailLogin() {
        launch(SplashActivity.class, launcherIntent());
        Activity intro = follow(com.peldavik.qismo.chat.ui.activity.IntroActivity.class);
        click(intro, R.id.btn_login_email);
        return follow(LoginEmailActivity.class);
    }

    /** Sets the server through the login screen's hidden base-URL dialog: 11 taps on the title. */
    protected void setServerUrl(LoginEmailActivity login, String url) {
        for (int i = 0; i < 11; i++) click(login, R.id.tvLoginEmail);
        Dialog dialog = latestDialog();
        type(dialog.getWindow().getDecorView(), R.id.etInputUrls, url);
        click(dialog.findViewById(R.id.btnInputUrls));
    }

    /** Fills the login form: role 1 admin, 2 agent, 3 supervisor (the spinner's entries in that order). */
    protected void fillLogin(LoginEmailActivity login, int role, String email, String password) {
        Spinner spinner = login.findViewById(R.id.spinnerLoginEmailRolePosition);
        spinner.setSelection(role - 1);
        idle();
        View root = login.getWindow().getDecorView();
        type(root, R.id.etLoginEmailCompany, email);
        type(root, R.id.etLoginEmailPassword, password);
        if (role != 1) type(root, R.id.etLoginEmailAppID, APP_ID);
    }

    /** Logs in from the start with the seed account of the role and opens Home. */
    protected HomePageTabActivity loginAs(int role) {
        String email = role == 1 ? ADMIN : role == 2 ? AGENT : SPV;
        String password = role == 1 ? "admin123" : role == 2 ? "agent123" : "spv123";
        LoginEmailActivity login = openEmailLogin();
        setServerUrl(login, server.url());
        fillLogin(login, role, email, password);
        click(login, R.id.btnLoginEmail);
        return follow(HomePageTabActivity.class);
    }

    /** Taps the room's row in Home's list shown (scrolled to, as the user does) and opens the room screen that the app starts. */
    protected com.peldavik.qismo.chat.ui.activity.MessageActivity openRoom(Activity home, long roomId) {
        androidx.recyclerview.widget.RecyclerView[] list = new androidx.recyclerview.widget.RecyclerView[1];
        int[] position = new int[1];
        waitUntil(() -> findRow(home.getWindow().getDecorView(), roomId, list, position));
        list[0].scrollToPosition(position[0]);
        waitUntil(() -> list[0].findViewHolderForAdapterPosition(position[0]) != null);
        click(list[0].findViewHolderForAdapterPosition(position[0]).itemView);
        Intent next = waitForStartedActivity();
        assertEquals(com.peldavik.qismo.chat.ui.activity.MessageActivity.class.getName(), next.getComponent().getClassName());
        com.peldavik.qismo.chat.ui.activity.MessageActivity room = launch(com.peldavik.qismo.chat.ui.activity.MessageActivity.class, next);
        waitUntil(() -> room.getSupportActionBar().getTitle() != null && room.getSupportActionBar().getTitle().length() > 0);
        return room;
    }

    private static boolean findRow(View view, long roomId, androidx.recyclerview.widget.RecyclerView[] list, int[] position) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown() && onPageShown(view)) {
            androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = ((androidx.recyclerview.widget.RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (adapter.getItemId(i) == roomId) {
                    list[0] = (androidx.recyclerview.widget.RecyclerView) view;
                    position[0] = i;
                    return true;
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (findRow(((android.view.ViewGroup) view).getChildAt(i), roomId, list, position)) return true;
            }
        }
        return false;
    }

    /** Whether the view is on the page shown: a tab's page is the one fragment resumed (a page change may not have scrolled yet). */
    private static boolean onPageShown(View view) {
        try {
            return androidx.fragment.app.FragmentManager.findFragment(view).isResumed();
        } catch (IllegalStateException notInAFragment) {
            return true;
        }
    }

    /**
     * Calls a path of the server stand-in with the logged-in user's Qismo token (and the chat SDK's headers
     * once a user is set) and returns its JSON answer; the body is JSON, a form or a b0undary multipart.
     */
    protected static com.google.gson.JsonObject serverCall(String method, String path, String jsonBody) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", RuntimeEnvironment.getApplication()
                    .getSharedPreferences("users", android.content.Context.MODE_PRIVATE).getString("token_account_qismo", ""));
            c.setRequestProperty("PELDAVIK-APP-ID", APP_ID);
            if (com.peldavik.sdk.chat.core.PeldavikCore.hasSetupUser()) {
                c.setRequestProperty("PELDAVIK-SDK-TOKEN", com.peldavik.sdk.chat.core.PeldavikCore.getToken());
            }
            if (jsonBody != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", jsonBody.startsWith("{") ? "application/json"
                        : jsonBody.startsWith("--b0undary") ? "multipart/form-data; boundary=b0undary" : "application/x-www-form-urlencoded");
                c.getOutputStream().write(jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a file on the chat server as the SDK's upload does, as the logged-in user; returns its URL. */
    protected static String upload(String name) {
        return serverCall("POST", "api/v2/sdk/upload", "--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\nbytes of " + name + "\r\n--b0undary--\r\n")
                .getAsJsonObject("results").getAsJsonObject("file").get("url").getAsString();
    }

    /** The Intent the launcher fires at the manifest's launcher activity. */
    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** The showing dialog (the latest first) that holds a view of the given id, or null; other dialogs (a rating prompt) may show too. */
    protected Dialog shownDialog(int id) {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    /** Taps the view of the given id in the showing dialog that holds it. */
    protected void clickInDialog(int id) {
        click(shownDialog(id).findViewById(id));
    }

    /** The spinner's entries as it lists them. */
    protected static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) entries.add(String.valueOf(spinner.getItemAtPosition(i)));
        return entries;
    }

    /** Logs in with the role and opens the profile from the drawer, once it shows the user's name. */
    protected com.peldavik.qismo.chat.ui.activity.ProfileActivity openProfile(int role) {
        tapDrawerItem(loginAs(role), R.id.btn_account_management);
        com.peldavik.qismo.chat.ui.activity.ProfileActivity profile = follow(com.peldavik.qismo.chat.ui.activity.ProfileActivity.class);
        waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.profile_display_name).length() > 0);
        return profile;
    }

    /** The message of the app's alert dialog (CustomAlertDialog) showing last, or "" when none shows. */
    protected String alertText() {
        Dialog dialog = shownDialog(R.id.tv_content_alert);
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.tv_content_alert)).getText().toString();
    }

    /** Lets the given time pass on the main looper's clock and in real time (for work the user can't watch). */
    protected void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** The first shown TextView under root whose text contains the given text, or null. */
    protected static TextView findText(View root, String text) {
        if (root == null) return null;
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view of the given id under root (a list row's label, say) whose text is the given text, or null. */
    protected static TextView findText(View root, int id, String text) {
        if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Brings back an earlier screen that the screens started above it covered, as Android does when they finish. */
    protected void comeBackTo(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) controller.pause().stop().restart().resume();
        }
        idle();
    }

    /** A comment from the room's customer as the server stand-in records it, in the chat protocol's comment JSON. */
    protected static String customerComment(long roomId, String message) {
        return serverCall("POST", "stub/customer_comment", "{\"room_id\":" + roomId + ",\"message\":\"" + message + "\"}")
                .getAsJsonObject("results").getAsJsonObject("comment").toString();
    }

    /** Delivers pushes one after another on a worker thread, as Firebase does. */
    private static final java.util.concurrent.ExecutorService FCM = java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Hands a peldavik_sdk push (post_comment, delete_message, clear_room) to the app's FCM service as the push service does. */
    protected static void push(String kind, String payload) {
        com.google.firebase.messaging.RemoteMessage message = new com.google.firebase.messaging.RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("peldavik_sdk", kind).addData("payload", payload).build();
        com.peldavik.qismo.chat.service.FirebaseService service =
                Robolectric.buildService(com.peldavik.qismo.chat.service.FirebaseService.class).create().get();
        FCM.execute(() -> {
            try {
                service.onMessageReceived(message);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts each job the app has scheduled, as JobScheduler does once its delay has passed; the app's jobs
     * don't read their parameters.
     */
    protected void runScheduledJobs() throws ClassNotFoundException {
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(android.app.job.JobService.class))
                    .create().get().onStartJob(null);
        }
        idle();
    }

    /** Closes a launched screen as Android does once it finishes or its task goes: pause, stop, destroy. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
        idle();
    }

    /** Scrolls through the list as a user does until a row showing the text is laid out; returns that row. */
    protected View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        View[] row = new View[1];
        int[] next = {0};
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) return (row[0] = list.getChildAt(i)) != null;
            }
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            if (count > 0) list.scrollToPosition(next[0]++ % count);
            return false;
        });
        return row[0];
    }

    /** Taps the tab of Home's room list with the title, once Home shows its tabs. */
    protected void tab(HomePageTabActivity home, String title) {
        com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() > 0);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        idle();
    }

    /** Opens a room as the user does: taps its row (found by a text it shows) in Home's list. */
    protected com.peldavik.qismo.chat.ui.activity.MessageActivity openRoom(Activity home, String text) {
        click(row(home.findViewById(R.id.rv_ChatList), text));
        return follow(com.peldavik.qismo.chat.ui.activity.MessageActivity.class);
    }

    /** Hands the result of a screen that finished back to the screen that started it for a result, as Android does. */
    protected void returnResult(Activity caller, Intent request, Activity finished) {
        waitUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Opens Home's drawer with the toolbar's navigation button; frames let the drawer move. */
    protected androidx.drawerlayout.widget.DrawerLayout openDrawer(Activity home) {
        androidx.drawerlayout.widget.DrawerLayout drawer = home.findViewById(R.id.main_layout);
        shadowOf(home).clickMenuItem(android.R.id.home);
        waitUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(androidx.core.view.GravityCompat.START);
        });
        return drawer;
    }

    /** Opens Home's drawer, taps an item and lets the drawer close. */
    protected void tapDrawerItem(Activity home, int id) {
        androidx.drawerlayout.widget.DrawerLayout drawer = openDrawer(home);
        click(home, id);
        waitUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(androidx.core.view.GravityCompat.START);
        });
    }

    /** Waits until a showing alert of the app (CustomAlertDialog) tells the message, and returns it. */
    protected Dialog waitForAlert(String message) {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View content = dialog.isShowing() ? dialog.findViewById(R.id.tv_content_alert) : null;
                if (content != null && message.equals(((TextView) content).getText().toString())) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The controller of a screen the test launched, to pause it and bring it back as Android does around another screen. */
    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) if (controller.get() == activity) return controller;
        throw new AssertionError("not launched by the test: " + activity);
    }
}
