package cloud.torviria.AhmadAlNufais;

/**
 * Resource ids used by the scrim layouts.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class StyleableIds {
        /** The scrim layouts' attributes; index 0 is insetForeground. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
