package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordelia.viva.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-in and sign-up forms' rules, and the server's error keys read as messages. */
@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    @Test
    public void aPasswordNeedsEightCharactersOfEveryKindAndNoLeadingPeriod() {
        assertTrue(AuthHelper.isValidPassword("Long-pass-42"));
        assertFalse(AuthHelper.isValidPassword("Sh-rt4"));
        assertFalse(AuthHelper.isValidPassword("Long-pass-xx"));
        assertFalse(AuthHelper.isValidPassword("Longpass42"));
        assertFalse(AuthHelper.isValidPassword("long-pass-42"));
        assertFalse(AuthHelper.isValidPassword("LONG-PASS-42"));
        assertFalse(AuthHelper.isValidPassword(".Long-pass-42"));
        assertTrue(AuthHelper.isEmpty("   "));
        assertTrue(AuthHelper.isValidEmail("ann.lee@example.test"));
        assertFalse(AuthHelper.isValidEmail("ann.example.test"));
    }

    @Test
    public void anErrorKeyNamesItsMessageAndAnythingElseTheGeneralOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.invalid_login, AuthHelper.resolveErrorId(context, "{\"error\":\"invalid-login\"}"));
        assertEquals(R.string.general_error, AuthHelper.resolveErrorId(context, "{\"error\":\"no-such-key\"}"));
        assertEquals(R.string.general_error, AuthHelper.resolveErrorId(context, "Bad gateway"));
        assertEquals(R.string.general_error, AuthHelper.resolveErrorId(context, "{}"));
    }
}
