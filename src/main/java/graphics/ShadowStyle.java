package graphics;

/** A shadow under painted text, as Paint.setShadowLayer takes it. */
public final class ShadowStyle {
    public final int color;
    public final float offsetX;
    public final float offsetY;
    public final float blurRadius;

    public ShadowStyle(int color, float offsetX, float offsetY, float blurRadius) {
        this.color = color;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blurRadius = blurRadius;
    }
}
