/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value) { super(0f, value); }
}
