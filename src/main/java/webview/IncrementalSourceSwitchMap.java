/*
 * Builds, once at class load, a lookup from each IncrementalSource ordinal to a case number from 1
 * to 14, in the order listed below; sources that are not listed keep 0. Each slot is set by
 * constant name, so a source's number stays the same even if the enum's declaration order changes.
 */
package webview;

import model.IncrementalSource;

public abstract class IncrementalSourceSwitchMap {

    public static final int[] incrementalSourceMap;

    static {
        // The array is sized to the enum's length so that every ordinal is a valid index, and
        // unfilled slots default to 0.
        int[] map = new int[IncrementalSource.values().length];
        // Each assignment is guarded on its own, so a constant missing from the loaded enum leaves
        // only its own slot at 0 and the rest are still filled.
        try {
            map[IncrementalSource.MUTATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IncrementalSource.DRAG.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            map[IncrementalSource.TOUCH_MOVE.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            map[IncrementalSource.MOUSE_MOVE.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            map[IncrementalSource.VIEWPORT_RESIZE.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            map[IncrementalSource.MEDIA_INTERACTION.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            map[IncrementalSource.MOUSE_INTERACTION.ordinal()] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            map[IncrementalSource.INPUT.ordinal()] = 8;
        } catch (NoSuchFieldError e8) {
        }
        try {
            map[IncrementalSource.SCROLL.ordinal()] = 9;
        } catch (NoSuchFieldError e9) {
        }
        try {
            map[IncrementalSource.CANVAS_MUTATION.ordinal()] = 10;
        } catch (NoSuchFieldError e10) {
        }
        try {
            map[IncrementalSource.STYLE_DECLARATION.ordinal()] = 11;
        } catch (NoSuchFieldError e11) {
        }
        try {
            map[IncrementalSource.STYLE_SHEET_RULE.ordinal()] = 12;
        } catch (NoSuchFieldError e12) {
        }
        try {
            map[IncrementalSource.FONT.ordinal()] = 13;
        } catch (NoSuchFieldError e13) {
        }
        try {
            map[IncrementalSource.SELECTION.ordinal()] = 14;
        } catch (NoSuchFieldError e14) {
        }
        // The table is published after every slot has been attempted; for example, SCROLL maps to
        // 9 whatever its ordinal.
        incrementalSourceMap = map;
    }
}
