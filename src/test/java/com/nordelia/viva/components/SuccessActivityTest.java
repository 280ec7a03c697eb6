package com.nordelia.viva.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.nordelia.viva.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SuccessActivityTest {
    @Test
    public void showsTheExtrasAndClosesOnItsButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
                .putExtra("successTitle", "Subscription cancelled")
                .putExtra("successDescription", "It ends with this month.")
                .putExtra("successButtonText", "Back to settings");
        ActivityController<SuccessActivity> controller = Robolectric.buildActivity(SuccessActivity.class, intent).setup();
        SuccessActivity activity = controller.get();
        assertEquals("Subscription cancelled", ((TextView) activity.findViewById(R.id.success_title)).getText().toString());
        assertEquals("It ends with this month.", ((TextView) activity.findViewById(R.id.success_description)).getText().toString());
        TextView button = activity.findViewById(R.id.button);
        assertEquals("Back to settings", button.getText().toString());
        button.performClick();
        assertTrue(activity.isFinishing());

        // without extras the layout's own texts stay
        SuccessActivity plain = Robolectric.buildActivity(SuccessActivity.class).setup().get();
        assertEquals(plain.getString(R.string.success_default_title), ((TextView) plain.findViewById(R.id.success_title)).getText().toString());
    }
}
