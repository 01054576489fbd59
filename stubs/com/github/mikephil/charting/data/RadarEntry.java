/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value) { super(0f, value); }
}
