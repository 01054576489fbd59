/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    private LegendEntry[] mEntries = new LegendEntry[0];

    public void setCustom(LegendEntry[] entries) { mEntries = entries; }
    public LegendEntry[] getEntries() { return mEntries; }
}
