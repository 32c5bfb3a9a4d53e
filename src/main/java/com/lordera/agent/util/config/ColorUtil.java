package com.lordera.agent.util.config;

import android.app.Application;

import com.lordera.agent.R;

/**
 * Holds the colour resource ids the library screens use for tinting, e.g. the toolbar of a Custom
 * Tab or the picker. The host app sets its own colours through ChatMultichannel.
 */
public class ColorUtil {

    private static ColorUtil INSTANCE;

    private int colorPrimary = R.color.colorPrimary;
    private int colorPrimaryDark = R.color.colorPrimaryDark;
    private int colorAccent = R.color.colorAccent;

    private ColorUtil() {
    }

    public static void init(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new ColorUtil();
        }
    }

    /**
     * Creates the holder with the default colours if init has not run yet.
     */
    public static ColorUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ColorUtil();
        }
        return INSTANCE;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public void setColorPrimary(int colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public void setColorPrimaryDark(int colorPrimaryDark) {
        this.colorPrimaryDark = colorPrimaryDark;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public void setColorAccent(int colorAccent) {
        this.colorAccent = colorAccent;
    }
}
