/*
 * Builds a consent dialog in code: an icon and app name filled in later through setThemeInfo, a
 * fixed message, and agree and disagree buttons. Because it is not cancelable, the user can close
 * it only with one of the buttons. Each button dismisses the dialog and then tells the listener.
 * Agreeing first writes a true "isAgreeEuropeUnionProtocol" flag to the "isFirstLauncher"
 * preferences.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * The EU consent dialog. It cannot be cancelled: the user answers with agree or disagree.
 */
public class EuropeProtocolDialog extends Dialog {
    public interface OnAgreeStateListener {
        void onAgree();

        void onDisAgree();
    }

    /**
     * These are kept as fields so setThemeInfo can fill them after construction; until it is
     * called, both views stay empty.
     */
    private final ImageView mIcon;
    private final TextView mAppName;
    private OnAgreeStateListener mAgreeListener;
    private boolean mIsFromLoading;

    public EuropeProtocolDialog(Context context) {
        super(context);
        setCancelable(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        mIcon = new ImageView(context);
        content.addView(mIcon);
        mAppName = new TextView(context);
        content.addView(mAppName);
        TextView message = new TextView(context);
        message.setText(R.string.eu_protocol_message);
        content.addView(message);
        Button agree = new Button(context);
        agree.setText(R.string.eu_protocol_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoadingView reads this flag on the next launch.
                getContext().getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE).edit()
                        .putBoolean("isAgreeEuropeUnionProtocol", true).commit();
                // commit writes synchronously, so the flag is already stored when the dialog
                // closes and when the listener runs.
                dismiss();
                // A null listener is allowed; agreeing then only saves the flag and closes the
                // dialog.
                if (mAgreeListener != null) {
                    mAgreeListener.onAgree();
                }
            }
        });
        content.addView(agree);
        Button disagree = new Button(context);
        disagree.setText(R.string.eu_protocol_disagree);
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing writes nothing, so the saved flag keeps whatever value it had
                // before.
                dismiss();
                if (mAgreeListener != null) {
                    mAgreeListener.onDisAgree();
                }
            }
        });
        content.addView(disagree);
        setContentView(content);
    }

    public void setThemeInfo(int iconResId, String appName) {
        mIcon.setImageResource(iconResId);
        mAppName.setText(appName);
    }

    public void setAgreeListener(OnAgreeStateListener listener) {
        mAgreeListener = listener;
    }

    public void setIsFromLoading(boolean isFromLoading) {
        mIsFromLoading = isFromLoading;
    }
}
