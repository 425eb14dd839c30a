package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import telehealth.TelehealthServer;

/**
 * The start: the README's start command runs this. It brings up the stand-ins the app reaches,
 * launches MainActivity as a phone would, prints what the screen shows and writes it to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Test
    public void appStartsOnTheDataTabBehindTheEula() throws Exception {
        Application app = AppStart.preparePhone();
        TelehealthServer telehealth = new TelehealthServer().start();
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", telehealth.getGatewayUrl());
        PreferenceUtils.setPreference(app, "TEMP_TELEHEALTH_URL", telehealth.getGatewayUrl());
        System.out.println("Telehealth stand-in (the app's telehealth URL): " + telehealth.getGatewayUrl());
        try {
            ActivityController<MainActivity> controller = AppStart.launch(app);
            List<String> texts = AppStart.screenTexts(controller.get());
            System.out.println("Screen texts: " + texts);
            String png = System.getProperty("start.png", "target/start-screen.png");
            AppStart.writeScreen(controller.get(), png);
            System.out.println("Screen written to " + png);

            assertEquals("TAB_DATA", controller.get().getTabHost().getCurrentTabTag());
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.tab_data)));
            // First start: the EULA gate is up and nothing is accepted yet.
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.ok)));
            assertTrue(!PreferenceUtils.hasPreference(app, "EULA_CONFIRMED"));
        } finally {
            telehealth.stop();
        }
    }
}
