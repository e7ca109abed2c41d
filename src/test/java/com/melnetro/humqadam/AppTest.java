package com.melnetro.humqadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Test
    public void launcherShowsLoginFormWiredToLogin() throws Exception
    {
        Host.startServer();
        Host.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(App.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.etUsername).isShown());
        assertTrue(activity.findViewById(R.id.etPassword).isShown());
        View login = activity.findViewById(R.id.btnLogin);
        assertTrue(login.performClick());
        assertEquals("Please enter your Username", ShadowToast.getTextOfLatestToast());
    }
}
