package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypefaceHelperTest {
    @Test
    public void createsTheWeightAndStyle() {
        Typeface styled = TypefaceHelper.INSTANCE.createStyled(Typeface.DEFAULT, 700, true);
        assertEquals(700, styled.getWeight());
        assertTrue(styled.isItalic());
    }
}
