/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Empty by default here; the library starts with "Description Label".
     */
    private String text = "";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
