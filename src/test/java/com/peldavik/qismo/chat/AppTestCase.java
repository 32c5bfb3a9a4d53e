package com.peldavik.qismo.chat;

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

    /** Waits for the next Intent that the app fires at an activity. */
    protected Intent waitForStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper's due work, its clock kept in step with real time. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (on the main looper's clock and in real time) until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /**
     * Robolectric keeps one class loader for the tests of a JVM, while the app expects a process per
     * run: the singletons the app builds once per process are dropped, so the next test's
     * Application builds them again on its own storage.
     */
    protected static void endProcess() {
        try {
            for (String[] field : new String[][]{{"com.lordera.agent.ChatMultichannel", "INSTANCE"},
                    {"com.lordera.agent.data.datastore.local.SharedPrefAppConfig", "instance"},
                    {"com.lordera.agent.data.datastore.local.SharedPrefFilter", "instance"},
                    {"com.lordera.agent.util.PeldavikConstant", "FEATURE"}}) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field store = com.peldavik.sdk.chat.core.PeldavikCore.class.getDeclaredField("dataStore");
            store.setAccessible(true);
            store.set(null, new com.peldavik.sdk.chat.core.data.local.PeldavikDataStore());
            com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager.getInstance().setLastChatActivity(false, 0);
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
