/*
 * Launches ThemeActivity through Robolectric and checks the theme detail screen, both outcomes of
 * its apply button, the loading overlay that updateSplash removes, and the EU consent dialog
 * chosen by SIM country. The helpers find views by type and position among their siblings, not by
 * id, so reordering children in the detail layout or the dialog breaks them. Consent is kept in
 * the isFirstLauncher preferences and lasts across the launches within one test.
 */
package com.telbenex.launcher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbenex.launcher.theme.base.ThemeBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /**
     * setup() takes the activity through create, start and resume, and gives back the activity
     * itself.
     */
    private static ThemeActivity launch() {
        return Robolectric.buildActivity(ThemeActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The overlay is looked for only among the direct children of the content frame; null means it
     * has been removed.
     */
    private static LoadingView loadingView(ThemeActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof LoadingView) {
                return (LoadingView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the index-th child of the given type, counting from 0, or null. index is only
     * decremented when the type matches, so for Button with index 1 the second Button is returned,
     * whatever other views lie between.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type, int index) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i)) && index-- == 0) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * EU detection goes by the SIM country, so this has to be called before launch().
     */
    private static void setSimCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    @Test
    public void detailScreenShowsThemeAndApplyOpensStoreWithoutLauncher() {
        ThemeActivity activity = launch();
        ViewGroup detail = activity.getThemeDetail();
        assertNotNull(child(detail, ImageView.class, 0).getDrawable());
        assertEquals(2, child(detail, LinearLayout.class, 0).getChildCount());

        child(detail, Button.class, 0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // With no launcher installed, apply is expected to open the theme's download URL, which
        // carries theme_.
        assertEquals(ThemeBaseActivity.getDownloadUrl(activity), store.getDataString());
        assertTrue(store.getDataString().contains("theme_"));
    }

    @Test
    public void applyHandsThemeToInstalledLauncher() {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.telbenex.launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(launcher);
        ThemeActivity activity = launch();
        // With the launcher installed, the same button is expected to hand the theme to the
        // launcher package instead of opening the store.
        child(activity.getThemeDetail(), Button.class, 0).performClick();

        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.telbenex.launcher", apply.getPackage());
        assertEquals(activity.getPackageName(), apply.getStringExtra(ThemeBaseActivity.EXTRA_THEME_PKG));
        assertEquals("650000239", apply.getStringExtra(ThemeBaseActivity.EXTRA_THEME_ID));
    }

    @Test
    public void loadingScreenCoversDetailUntilEngineCallsUpdateSplash() {
        ThemeActivity activity = launch();
        assertNotNull(loadingView(activity));
        // With no EU SIM country set, no dialog appears after a second, and the overlay stays
        // until updateSplash is called.
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(loadingView(activity));

        activity.updateSplash("loaded");
        idle(1000);
        assertNull(loadingView(activity));
    }

    @Test
    public void euConsentDialogTakesBackPressAndAgreeIsStored() {
        setSimCountry("de");
        ThemeActivity activity = launch();
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // While the consent dialog is showing, back is expected to be swallowed: the activity does
        // not finish and the dialog stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(dialog.isShowing());

        // Button 0 agrees, which closes the dialog and stores the flag. After that, updateSplash
        // removes the overlay within 100 ms.
        clickDialogButton(dialog, 0);
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE)
                .getBoolean("isAgreeEuropeUnionProtocol", false));
        activity.updateSplash("loaded");
        idle(100);
        assertNull(loadingView(activity));

        // Resetting makes getLatestDialog reflect only the second launch. The stored agreement
        // should suppress the dialog, and back then finishes the activity.
        ShadowDialog.reset();
        ThemeActivity second = launch();
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void euDisagreeEndsLoadingWithoutConsent() {
        setSimCountry("fr");
        ThemeActivity activity = launch();
        idle(1000);
        // Button 1 disagrees, which is expected to remove the overlay without any updateSplash
        // call and to leave the consent flag false.
        clickDialogButton(ShadowDialog.getLatestDialog(), 1);
        idle(1000);
        assertNull(loadingView(activity));
        assertFalse(activity.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE)
                .getBoolean("isAgreeEuropeUnionProtocol", false));
    }

    private static void clickDialogButton(Dialog dialog, int index) {
        // The buttons are looked for in the first child of the dialog's content frame.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        child(content, Button.class, index).performClick();
    }
}
