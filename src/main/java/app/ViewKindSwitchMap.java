/*
 * Builds, once at class load, a table from ViewKind ordinals to case numbers 1 to 4; kinds that
 * are not listed stay 0.
 */
package app;

public abstract class ViewKindSwitchMap {
    public static final int[] viewKindMap;

    static {
        int[] map = new int[ViewKind.values().length];
        // A constant missing from the loaded enum leaves its slot at 0 instead of failing class
        // load.
        try {
            map[ViewKind.VIEW_GROUP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[ViewKind.SURFACE_VIEW.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            map[ViewKind.BASIC_VIEW.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            map[ViewKind.TEXTURE_VIEW.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        viewKindMap = map;
    }
}
