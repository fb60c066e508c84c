/*
 * Concrete theme activity that supplies this theme's package name, icon and ID to
 * ThemeBaseActivity. Detail-page data, preview drawables, splash updates and back presses are
 * handed to a ThemeCallback. The callback is a VideoTheme when theme_video.mp4 sits in the root of
 * assets, and a DefaultTheme otherwise; it is fixed for the life of the activity. The small
 * helpers below check network state, file paths and asset names.
 */
package com.telbenex.launcher.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.telbenex.launcher.theme.base.ThemeBaseActivity;
import com.telbenex.launcher.theme.base.view.ThemeDetail;
import com.neon.weed.skull.theme3d.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ThemeActivity extends ThemeBaseActivity {
    private static final String THEME_ID = "650000239"; // 主题样机id
    private static final String THEME_VIDEO = "theme_video.mp4";

    private ADControllerView mViewController;
    private ThemeCallback mThemeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The callback is chosen before super.onCreate, so it is already set if the base onCreate
        // calls any hook that delegates to it.
        if (isVideoResource()) {
            mThemeCallback = new VideoTheme(this);
        } else {
            mThemeCallback = new DefaultTheme(this);
        }
        super.onCreate(savedInstanceState);
    }


    /**
     * The theme is a video theme when its video is in assets.
     */
    private boolean isVideoResource() {
        return isAssetFileExists(THEME_VIDEO);
    }

    /** 详情界面的数据 ***/
    @Override
    protected void prepareThemeDetailDatas() {
        getThemeCallback().prepareThemeDetailDatas();
    }

    /** 详情界面的数据加载完成 ***/
    @Override
    protected void initThemeDetail() {
        getThemeCallback().initThemeDetail();
    }

    private ThemeCallback getThemeCallback(){
        return mThemeCallback;
    }

    public void updateSplash(String message) {
        // isUnityLoaded is a base-class field. It is set here before the message is passed on to
        // the callback.
        isUnityLoaded = true;
        getThemeCallback().updateSplash(message);
    }

    /**
     * 返回主题的包名
     */
    @Override
    protected String getThemePkgName() {
        return getPackageName();
    }

    /**
     * 返回主题的图标 大尺寸图标
     */
    @Override
    protected int getThemeIcon() {
        return R.drawable.ic_launcher;
    }

    /**
     * 返回主题是否支持Appflayer
     */
    @Override
    protected boolean isSupportAppflayer() {
        return true;
    }

    /**
     * 返回主题的id
     */
    @Override
    protected String getThemeID() {
        return THEME_ID;
    }

    @Override
    public void onBackPressed() {
        // The callback decides whether back proceeds: returning false means it handled the press,
        // and the activity stays open.
        if (getThemeCallback().doBackPressed()) {
            super.onBackPressed();
        }
    }

    ThemeDetail getThemeDetail() {
        // Exposes the base class's mThemeDetail to classes in this package.
        return mThemeDetail;
    }

    @Override
    protected List<Drawable> getThemePreviewDrawableList() {
        return getThemeCallback().getThemePreviewDrawableList();
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the result is null and the method returns false. A network that
        // is still connecting counts as connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * 判断指定路径下文件是否存在
     */
    public boolean isFileExist(String filePath) {
        // Returns true for directories as well as files. A relative path resolves against the
        // process's working directory.
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 判断Asset中是否存在指定文件
     *
     * @return true if assets exist
     */
    public boolean isAssetFileExists(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        AssetManager assetManager = getAssets();
        try {
            // list("") returns only the top level of assets, so a name that includes a subfolder
            // never matches. The comparison is exact and case-sensitive.
            String[] files = assetManager.list("");
            for (int i = 0; i < files.length; i++) {
                if (filename.equals(files[i])) {
                    return true;
                }
            }
        } catch (IOException e) {
            // The IOException is printed, and the file is treated as not found.
            e.printStackTrace();
        }
        return false;
    }
}
