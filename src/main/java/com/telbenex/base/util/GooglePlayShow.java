package com.telbenex.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayShow {
    private static final String PLAY_STORE_PKG = "com.android.vending";

    /**
     * Opens the store page in the Play Store app where it is installed, else in whatever handles
     * the URL.
     */
    public static void launchMarketWithEntry(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (VerifyAppUtil.verifyCMLInstall(context.getPackageManager(), PLAY_STORE_PKG)) {
            intent.setPackage(PLAY_STORE_PKG);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
