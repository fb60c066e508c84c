/*
 * Lays out, from top to bottom, the icon, a horizontal row of previews that takes all the leftover
 * height, and a full-width apply button. Its owner fills these through the three setters.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbenex.launcher.theme.base.R;

import java.util.List;

/**
 * The theme's detail screen: its icon, a row of previews and the apply button.
 */
public class ThemeDetail extends LinearLayout {
    private final ImageView mIcon;
    private final LinearLayout mPreviews;
    private final Button mApply;

    public ThemeDetail(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 16dp to pixels; at density 2.0 that is 32 px. The same value also sets the gaps
        // above and below the preview row.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPreviews = new LinearLayout(context);
        // A height of 0 with weight 1 gives the row whatever height the icon and button leave
        // over.
        LayoutParams previewParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        previewParams.setMargins(0, pad, 0, pad);
        addView(mPreviews, previewParams);
        mApply = new Button(context);
        mApply.setText(R.string.theme_apply);
        addView(mApply, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setThemeIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setPreviews(List<Drawable> previews) {
        // Calling again replaces the earlier previews; a null list leaves the row empty.
        mPreviews.removeAllViews();
        if (previews == null) {
            return;
        }
        for (Drawable drawable : previews) {
            ImageView preview = new ImageView(getContext());
            preview.setImageDrawable(drawable);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each preview gets width 0 and weight 1, so three previews split the row into equal
            // thirds. FIT_CENTER keeps each image's aspect ratio inside its cell.
            mPreviews.addView(preview, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setOnApplyClickListener(OnClickListener listener) {
        mApply.setOnClickListener(listener);
    }
}
