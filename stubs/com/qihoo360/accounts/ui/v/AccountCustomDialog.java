package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Stand-in for the account SDK's progress dialog (the account SDK is not available): a message
 * that tells its timeout listener when it has been showing for {@link #TIMEOUT_MS}.
 */
public class AccountCustomDialog extends Dialog {

    public static final long TIMEOUT_MS = 30000;

    public interface ITimeoutListener {
        void onTimeout(Dialog dialog);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITimeoutListener timeoutListener;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (timeoutListener != null && isShowing()) {
                timeoutListener.onTimeout(AccountCustomDialog.this);
            }
        }
    };

    public AccountCustomDialog(Context context, String title, String message) {
        super(context);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        TextView text = new TextView(context);
        text.setPadding(40, 40, 40, 40);
        text.setText(message);
        setContentView(text);
        setCancelable(false);
    }

    public void setTimeoutListener(ITimeoutListener listener) {
        timeoutListener = listener;
    }

    @Override
    public void show() {
        super.show();
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeout);
        super.dismiss();
    }
}
