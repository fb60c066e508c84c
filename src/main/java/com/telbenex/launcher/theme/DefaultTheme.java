package com.telbenex.launcher.theme;

import android.graphics.drawable.Drawable;

import com.neon.weed.skull.theme3d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme without a video: the detail screen shows at once, with no loading screen over it.
 */
public class DefaultTheme implements ThemeCallback {
    protected final ThemeActivity mActivity;
    private final List<Drawable> mPreviews = new ArrayList<Drawable>();

    public DefaultTheme(ThemeActivity activity) {
        mActivity = activity;
    }

    @Override
    public void prepareThemeDetailDatas() {
        mPreviews.clear();
        mPreviews.add(mActivity.getResources().getDrawable(R.drawable.theme_preview_1));
        mPreviews.add(mActivity.getResources().getDrawable(R.drawable.theme_preview_2));
    }

    @Override
    public void initThemeDetail() {
        // Nothing covers the detail screen.
    }

    @Override
    public void updateSplash(String message) {
        // No loading screen to end.
    }

    @Override
    public boolean doBackPressed() {
        return true;
    }

    @Override
    public List<Drawable> getThemePreviewDrawableList() {
        return mPreviews;
    }
}
