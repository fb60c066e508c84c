package com.telbenex.launcher.theme;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * What differs between a video theme and a default theme on the detail screen.
 */
public interface ThemeCallback {
    void prepareThemeDetailDatas();

    void initThemeDetail();

    /**
     * Called by the 3D engine once the theme is loaded.
     */
    void updateSplash(String message);

    /**
     * Returns true when the activity may handle the back press itself.
     */
    boolean doBackPressed();

    List<Drawable> getThemePreviewDrawableList();
}
