package com.peldavik.qismo.chat;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;

import org.junit.Test;

public class LoginTest extends AppTestCase {
    @Test
    public void adminLogsInWithEmailAndPassword() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 4);
    }
}
