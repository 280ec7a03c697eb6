/*
 * Exposes a float width and height for a sized element.
 */
package app.text.layout;

public interface Sized {
    float getWidth();

    float getHeight();
}
