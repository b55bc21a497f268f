/*
 * Turns theme attributes into colours. getThemedContext lays a style over a context, getColor
 * reads one attribute from it, and the other helpers build the text, accent, primary and contrast
 * colours from those reads.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from the theme that the screen's toolbar_theme attribute
 * names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource the theme attribute names, or 0 when the theme does not set it. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; an attribute that holds a literal value
        // rather than a resource also leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The screen's context with the style laid over its theme. */
    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour, the colour the controls take. */
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The base colour toned down by the theme's secondary text alpha. */
    static int getAccentColor(Context themed, int base) {
        return getAccentColor(getColor(themed, android.R.attr.textColorSecondary), base);
    }

    /** The base colour with the alpha of the theme colour. */
    static int getAccentColor(int themeColor, int base) {
        // Keeps the base colour's RGB bits and takes the alpha byte from the theme colour; base
        // 0xFF2196F3 with theme colour 0x8A000000 gives 0x8A2196F3.
        return (base & 0x00FFFFFF) | (themeColor & 0xFF000000);
    }

    /** The colour a theme attribute holds, or black when the theme does not set it. */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 because the array was built from a single attribute.
            return values.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if getColor throws.
            values.recycle();
        }
    }

    /** The style's background colour: its colorPrimary. */
    static int getThemeColor(Context context, int styleRes) {
        return getColor(getThemedContext(context, styleRes), android.support.v7.appcompat.R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        // A weighted sum of the 0–255 channels, above 150 counting as light: yellow 0xFFFF00 gives
        // about 226 and takes black, pure blue gives about 29 and takes white.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
