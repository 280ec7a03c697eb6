package com.nordelia.viva.profile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nordelia.viva.MainActivity;
import com.nordelia.viva.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import app.web.bridge.WebViewController;

/** The page's showAccountsRemovedScreen: the confirmation, whose button opens the brand's help page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRemovedActivityTest {
    @Test
    public void confirmsAndOpensTheBrandsHelpPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.setStringPref(main, "CustomerId", "c-42");
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showAccountsRemovedScreen('')");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileRemovedActivity.class.getName(), started.getComponent().getClassName());

        ProfileRemovedActivity removed = Robolectric.buildActivity(ProfileRemovedActivity.class, started).setup().get();
        assertTrue(((TextView) removed.findViewById(R.id.descriptionText)).getText().toString().contains(removed.getString(R.string.app_name)));
        removed.findViewById(R.id.accountPageButton).performClick();
        assertEquals("https://help.viva.example/", shadowOf(removed).getNextStartedActivity().getDataString());
        removed.findViewById(R.id.closeButton).performClick();
        assertTrue(removed.isFinishing());
    }
}
