/*
 * Derives a typeface from an existing one, applying a numeric weight and an italic flag.
 */
package app.font

import android.graphics.Typeface

object TypefaceHelper {
    fun createStyled(typeface: Typeface, fontWeight: Int, italic: Boolean): Typeface =
        Typeface.create(typeface, fontWeight, italic)
}
