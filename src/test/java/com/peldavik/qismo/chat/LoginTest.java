package com.peldavik.qismo.chat;

import com.google.android.material.tabs.TabLayout;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;

import org.junit.Test;

/**
 * The email login for each role, from the start to Home: the role's tabs, and what Home loads from the server on
 * resume (the profile's name in the drawer, the role's unserved/unresolved count).
 */
public class LoginTest extends AppTestCase {

    private void assertHome(HomePageTabActivity home, int tabs, String name, int counter, String count) {
        waitUntil(() -> ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == tabs);
        waitUntil(() -> text(home.getWindow().getDecorView(), R.id.tv_nav_username).equals(name));
        waitUntil(() -> text(home.getWindow().getDecorView(), counter).equals(count));
    }

    @Test
    public void adminLogsInWithEmailAndPassword() {
        assertHome(loginAs(1), 4, "Ayu Admin", R.id.unresolve_count, "15");
    }

    @Test
    public void agentLogsInWithAppId() {
        assertHome(loginAs(2), 2, "Budi Agent", R.id.text_take_over_counter, "2");
    }

    @Test
    public void supervisorLogsInWithAppId() {
        assertHome(loginAs(3), 4, "Sari Supervisor", R.id.unresolve_count, "4");
    }
}
