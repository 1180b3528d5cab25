package app;

/**
 * Maps ViewKind ordinals to small case numbers starting at 1; ordinals left unset stay 0.
 */
public abstract class ViewTypeSwitchMap {
    public static final int[] viewKindMap;

    static {
        int[] map;
        int[] mapAlias = map = new int[ViewKind.values().length];
        // indices are the ordinals of the ViewKind constants
        try {
            mapAlias[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[3] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            map[1] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            map[2] = 4;
        } catch (NoSuchFieldError e4) {
        }
        viewKindMap = map;
    }
}
