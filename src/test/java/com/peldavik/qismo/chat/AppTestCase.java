package com.peldavik.qismo.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.LoginEmailActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.qismo.chat.ui.activity.SplashActivity;

import androidx.recyclerview.widget.RecyclerView;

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
 * {@code qismo.sdk.url} is read once) and is restarted with a fresh seed state before each test.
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
    }

    /**
     * Each run of the app starts in a fresh process, but Robolectric keeps static fields from one test to
     * the next: after a test, the singletons that hold its application, preferences and features and the
     * SDK's in-memory store are dropped, as the next test's new process would not have them.
     */
    private static void endProcess() throws ReflectiveOperationException {
        for (String name : new String[]{"com.lordera.agent.ChatMultichannel#INSTANCE",
                "com.lordera.agent.data.datastore.local.SharedPrefAppConfig#instance",
                "com.lordera.agent.data.datastore.local.SharedPrefFilter#instance",
                "com.lordera.agent.util.PeldavikConstant#FEATURE",
                "com.peldavik.sdk.chat.core.PeldavikCore#dataStore"}) {
            java.lang.reflect.Field field = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
            field.setAccessible(true);
            field.set(null, name.endsWith("dataStore") ? new com.peldavik.sdk.chat.core.data.local.PeldavikDataStore() : null);
        }
    }

    @After
    public void destroyScreens() throws ReflectiveOperationException {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        endProcess();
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

    /** Waits for the next Intent that the app fires at an activity (the system's permission requests aside). */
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
        long end = System.currentTimeMillis() + 15000;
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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        launch(SplashActivity.class, launcher);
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

    /** The first shown view under root whose text contains the given text, or null. */
    protected static View viewWithText(View root, String text) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls through the list as a user does until a row showing the text is laid out; returns that row. */
    protected View row(RecyclerView list, String text) {
        View[] row = new View[1];
        int[] next = {0};
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (viewWithText(list.getChildAt(i), text) != null) return (row[0] = list.getChildAt(i)) != null;
            }
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            if (count > 0) list.scrollToPosition(next[0]++ % count);
            return false;
        });
        return row[0];
    }

    /** Opens a room as the user does: taps its row in Home's list. */
    protected MessageActivity openRoom(HomePageTabActivity home, String text) {
        click(row(home.findViewById(R.id.rv_ChatList), text));
        return follow(MessageActivity.class);
    }

    /** Calls the server stand-in over HTTP (its test-support paths, or a read to check a write); returns the body. */
    protected static String serverCall(String method, String path, String json) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
            http.setRequestMethod(method);
            if (json != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a screen that finished back to the screen that started it for a result, as Android does. */
    protected void returnResult(Activity caller, Intent request, Activity finished) {
        waitUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
