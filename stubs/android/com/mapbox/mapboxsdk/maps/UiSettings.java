// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.maps;

/**
 * The margins are only stored; no logo or attribution is drawn, unlike the SDK's map.
 */
public final class UiSettings {
    private final int[] attributionMargins = new int[4];
    private final int[] logoMargins = new int[4];

    UiSettings() {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        set(attributionMargins, left, top, right, bottom);
    }

    public int getAttributionMarginTop() { return attributionMargins[1]; }
    public int getAttributionMarginRight() { return attributionMargins[2]; }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        set(logoMargins, left, top, right, bottom);
    }

    public int getLogoMarginTop() { return logoMargins[1]; }
    public int getLogoMarginRight() { return logoMargins[2]; }

    private static void set(int[] margins, int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }
}
