/*
 * Builds the theme's detail screen in onCreate from data that subclasses supply through abstract
 * hooks, then arms the reminder alarm. prepareThemeDetailDatas runs before the icon and previews
 * are read. initThemeDetail runs only after setContentView, so a subclass can lay its own views
 * over the detail. The apply button sends ACTION_APPLY_THEME to the launcher package with this
 * theme's package and id; when that package is not installed, it opens the launcher's Play Store
 * page instead.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.telbenex.base.util.GooglePlayShow;
import com.telbenex.base.util.VerifyAppUtil;
import com.telbenex.launcher.notify.ThemeAlarmReceiver;
import com.telbenex.launcher.theme.base.view.ThemeDetail;

import java.util.List;

/**
 * Shows the theme's detail screen (icon, previews, apply button). Subclasses give the theme's data
 * through the hooks below.
 */
public abstract class ThemeBaseActivity extends Activity {
    public static final String LAUNCHER_PKG = "com.telbenex.launcher";
    public static final String ACTION_APPLY_THEME = "com.telbenex.launcher.ACTION_APPLY_THEME";
    public static final String EXTRA_THEME_PKG = "theme_package";
    public static final String EXTRA_THEME_ID = "theme_id";

    protected ThemeDetail mThemeDetail;
    protected boolean isUnityLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run first, because a subclass fills the preview list here and
        // getThemePreviewDrawableList is read two lines below.
        prepareThemeDetailDatas();
        mThemeDetail = new ThemeDetail(this);
        mThemeDetail.setThemeIcon(getThemeIcon());
        mThemeDetail.setPreviews(getThemePreviewDrawableList());
        mThemeDetail.setOnApplyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme();
            }
        });
        setContentView(mThemeDetail);
        // This comes after setContentView, so any view a subclass adds with addContentView is
        // drawn above mThemeDetail.
        initThemeDetail();
        // The reminder notification runs from this alarm.
        new ThemeAlarmReceiver().setAlarm(this);
    }

    /**
     * Hands this theme to the launcher when it is installed, else opens the launcher's store page.
     */
    protected void applyTheme() {
        if (VerifyAppUtil.verifyCMLInstall(getPackageManager(), LAUNCHER_PKG)) {
            Intent intent = new Intent(ACTION_APPLY_THEME);
            // The intent names no component, only the package, so the launcher's own activity for
            // this action receives it.
            intent.setPackage(LAUNCHER_PKG);
            intent.putExtra(EXTRA_THEME_PKG, getThemePkgName());
            intent.putExtra(EXTRA_THEME_ID, getThemeID());
            startActivity(intent);
        } else {
            GooglePlayShow.launchMarketWithEntry(this, getDownloadUrl(this));
        }
    }

    /**
     * The launcher's store page, with this theme as the referrer.
     */
    public static String getDownloadUrl(Context context) {
        // Example: for a theme package com.example.theme this gives
        // ...details?id=com.telbenex.launcher&referrer=utm_source%3Dtheme_com.example.theme. The
        // %3D is an encoded '=', so the whole utm_source pair stays inside the referrer value.
        return "https://play.google.com/store/apps/details?id=" + LAUNCHER_PKG
                + "&referrer=utm_source%3Dtheme_" + context.getPackageName();
    }

    protected abstract void prepareThemeDetailDatas();

    protected abstract void initThemeDetail();

    protected abstract String getThemePkgName();

    protected abstract int getThemeIcon();

    protected abstract boolean isSupportAppflayer();

    protected abstract String getThemeID();

    protected abstract List<Drawable> getThemePreviewDrawableList();
}
