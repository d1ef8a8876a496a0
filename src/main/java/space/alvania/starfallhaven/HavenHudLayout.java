/*
 * Sizes the HUD from the screen size minus the insets. The usable area is measured against a 1080
 * by 480 reference, and the result sets a scale and the top and bottom bar heights.
 */
package space.alvania.starfallhaven;

public final class HavenHudLayout {
    public final float scale;
    public final float topBar;
    public final float bottomBar;
    public final boolean compact;

    private HavenHudLayout(float scale, float topBar, float bottomBar, boolean compact) {
        this.scale = scale;
        this.topBar = topBar;
        this.bottomBar = bottomBar;
        this.compact = compact;
    }

    /**
     * Example: 2400 by 1080 with no insets gives fit = min(2.22, 2.25) = 2.22 and is not compact,
     * so maximumScale 1.5 gives a scale of 1.25 and bars of 102.5 and 107.5. A 1000 by 500 area is
     * compact, giving fit 0.926 and a top bar of 50.
     */
    public static HavenHudLayout calculate(int width, int height, int left, int top,
                                           int right, int bottom, float maximumScale) {
        // The floor of 1 keeps the divisions positive when the insets fill the screen.
        float usableWidth = Math.max(1, width - left - right);
        float usableHeight = Math.max(1, height - top - bottom);
        float fit = Math.min(usableWidth / 1080f, usableHeight / 480f);
        boolean compact = usableHeight < 620 || usableWidth < 1180;
        // Compact layouts fit between 0.9x and 1x; roomy layouts scale up to 1.25x.
        float scale = compact ? clamp(fit, 0.9f, 1f)
                : clamp(Math.min(Math.max(1f, maximumScale), fit), 1f, 1.25f);
        return new HavenHudLayout(scale, (compact ? 54f : 82f) * scale,
                (compact ? 58f : 86f) * scale, compact);
    }

    /**
     * Height left for the world view below and above the bars, which is negative when the bars
     * need more room than there is.
     */
    public float worldHeight(int height, int top, int bottom) {
        return height - top - bottom - topBar - bottomBar;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
