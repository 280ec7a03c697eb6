package app.haptics;

import static org.junit.Assert.assertEquals;

import android.view.HapticFeedbackConstants;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HapticPerformerTest {
    private static int feedbackFor(int code) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setHapticFeedbackEnabled(true);
        new HapticPerformer(view).performHaptic(code);
        ShadowView shadow = shadowOf(view);
        return shadow.lastHapticFeedbackPerformed();
    }

    @Test
    public void codesMapToFeedbackConstants() {
        assertEquals(HapticFeedbackConstants.LONG_PRESS, feedbackFor(HapticCodes.INSTANCE.getPrimaryCode()));
        assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, feedbackFor(HapticCodes.INSTANCE.getSecondaryCode()));
        // a code matching neither gives no feedback
        assertEquals(-1, feedbackFor(12345));
    }
}
