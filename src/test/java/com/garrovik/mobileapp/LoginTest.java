package com.garrovik.mobileapp;

import static org.junit.Assert.assertNotNull;

import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.webservice.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInOpensMainScreen() {
        MainActivity main = AppHarness.logIn();
        assertNotNull(main);
        assertNotNull(Session.getInstance().token);
        AppHarness.sync();
    }
}
