/*
 * Builds, once at class load, a table from MaskLevel ordinals to case numbers: LIGHT 1, MEDIUM 2,
 * CONSERVATIVE 3; other levels stay 0.
 */
package masking;

import com.amplitude.android.sessionreplay.config.MaskLevel;

public abstract class MaskLevelSwitchMap {

    public static final int[] maskLevelMap;

    static {
        int[] map = new int[MaskLevel.values().length];
        // A constant absent from the loaded enum leaves its slot at 0 instead of failing class
        // load.
        try {
            map[MaskLevel.LIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MaskLevel.MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            map[MaskLevel.CONSERVATIVE.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        maskLevelMap = map;
    }
}
