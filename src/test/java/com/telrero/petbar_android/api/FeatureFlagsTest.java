package com.telrero.petbar_android.api;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.activity.BaseActivity;
import com.telrero.petbar_android.activity.promos.PetwineryPromoActivity;
import com.telrero.petbar_android.fragments.PetbarTvFragment;
import com.telrero.petbar_android.util.FeatureFlagsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

/** The remote feature flags, fetched once per process at start-up, steer the TV tab's sign-up promo. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    private static final String PROMO_FLAG = "petwinery-registration-popup-t1554";

    /** The SDK start-up (and so the flag fetch) runs once per process; each test is a new one. */
    private static void freshProcess() throws Exception {
        java.lang.reflect.Field initialized = BaseActivity.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    /** Logs in on a freshly started app, then opens the TV tab the way the end of sign-up does. */
    private static Activity tvAfterSignUp(AppRun app) throws Exception {
        freshProcess();
        Activity container = app.logIn("demo", "password");
        app.start(AppContainerActivity.ContainerIntents.petbarTvIntent(container, true));
        return app.activity;
    }

    @Test
    public void servedFlagShowsThePromo() throws Exception {
        AppRun app = new AppRun();
        app.server.setFeature(PROMO_FLAG, true);
        try {
            Activity shown = tvAfterSignUp(app);
            assertTrue(String.valueOf(shown), shown instanceof PetwineryPromoActivity);
        } finally {
            // Back to the served flags, for the tests that run later in this process.
            app.server.setFeature(PROMO_FLAG, false);
            String served = new Scanner(new URL(app.server.baseUrl() + "features.json").openStream(), "UTF-8").useDelimiter("\\A").next();
            FeatureFlagsHolder.INSTANCE.getFlags().loadFromJson(served);
        }
    }

    @Test
    public void flagOffShowsNoPromo() throws Exception {
        AppRun app = new AppRun();
        Activity shown = tvAfterSignUp(app);
        assertTrue(String.valueOf(shown), shown instanceof AppContainerActivity);
        assertTrue(AppContainerActivity.isCurrentFragmentClass(PetbarTvFragment.class));
    }
}
