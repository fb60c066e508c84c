package com.telbenex.launcher.theme;

import android.view.ViewGroup;

/**
 * A theme played by the 3D engine: a LoadingView covers the detail screen until the engine calls
 * updateSplash.
 */
public class VideoTheme extends DefaultTheme {
    private LoadingView mLoadingView;

    private final LoadingView.OnCompleteListener mRemoveLoading = new LoadingView.OnCompleteListener() {
        @Override
        public void onComplete() {
            if (mLoadingView != null && mLoadingView.getParent() != null) {
                ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
            }
        }
    };

    public VideoTheme(ThemeActivity activity) {
        super(activity);
    }

    @Override
    public void initThemeDetail() {
        mLoadingView = new LoadingView(mActivity);
        // After consent the end animation finishes on its own, so it removes the view too.
        mLoadingView.setOnCompleteListener(mRemoveLoading);
        mActivity.addContentView(mLoadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateSplash(String message) {
        if (mLoadingView != null) {
            mLoadingView.adLoadingEnd(mRemoveLoading);
        }
    }

    @Override
    public boolean doBackPressed() {
        return mLoadingView == null || mLoadingView.onBackPressed();
    }
}
