package com.qihoo360.accounts.ui.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo360.accounts.ui.v.AccountCustomDialog;

import java.util.regex.Pattern;

/**
 * Stand-in for the account SDK's page helpers (the account SDK is not available): input
 * checks that toast what is wrong, the keyboard, progress dialogs, error toasts, the resend
 * countdown, and the chosen country (kept in preferences, China by default).
 */
public class AddAccountsUtils {

    /** Countries offered on the country page; the first is the default. */
    public static final Country[] COUNTRIES = {
            new Country("中国", "+86", "\\s*[0-9]{11}"),
            new Country("中国香港", "+852", "\\s*[0-9]{8}"),
            new Country("中国澳门", "+853", "\\s*[0-9]{8}"),
            new Country("中国台湾", "+886", "\\s*[0-9]{9}"),
    };

    private static final String PREFS = "qihoo_accounts_country";
    private static final long CODE_TIMER_MS = 60000;

    public static void setViewFocus(EditText text) {
        text.requestFocus();
        text.setSelection(text.getText().length());
    }

    public static void displaySoftInput(Context context, EditText text) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Context context, EditText text) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && text != null) {
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
    }

    public static boolean isPhoneNumberValidNoToast(Context context, String phone, String pattern) {
        return !TextUtils.isEmpty(phone) && Pattern.matches(pattern, phone);
    }

    public static boolean isPhoneNumberValid(Context context, String phone, String pattern) {
        return check(context, isPhoneNumberValidNoToast(context, phone, pattern), "请输入正确的手机号");
    }

    public static boolean isSmsCodeValid(Context context, String code) {
        return check(context, !TextUtils.isEmpty(code) && TextUtils.isDigitsOnly(code), "请输入短信验证码");
    }

    public static boolean isLoginPasswordValid(Context context, String password) {
        return check(context, !TextUtils.isEmpty(password), "请输入密码");
    }

    public static boolean isPasswordValid(Context context, String password) {
        return check(context, password != null && password.length() >= 6 && password.length() <= 20,
                "密码长度为6-20个字符");
    }

    public static boolean isCaptchaValid(Context context, String captcha) {
        return check(context, !TextUtils.isEmpty(captcha), "请输入验证码");
    }

    private static boolean check(Context context, boolean valid, String message) {
        if (!valid) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /** A dialog with the message, not shown yet. */
    public static AccountCustomDialog showCustomDialog(Context context, String title, String message) {
        return new AccountCustomDialog(context, title, message);
    }

    /** Shows a progress dialog: 1 logging in, 4 sending the SMS code, 5 saving the password. */
    public static AccountCustomDialog showDoingDialog(Context context, int type) {
        String message = type == 1 ? "正在登录..." : type == 4 ? "正在发送验证码..." : type == 5 ? "正在保存..." : "请稍候...";
        AccountCustomDialog dialog = new AccountCustomDialog(context, "", message);
        dialog.show();
        return dialog;
    }

    /**
     * Toasts the server's message, or for none what failed (scene 1 login, 4 SMS code, 5 password,
     * 9 binding) and the error code.
     */
    public static void showErrorToast(Context context, int scene, int errorType, int errorCode, String message) {
        if (TextUtils.isEmpty(message)) {
            String what = scene == 1 ? "登录失败" : scene == 4 ? "发送验证码失败" : scene == 5 ? "找回密码失败"
                    : scene == 9 ? "绑定失败" : "操作失败";
            message = what + "(" + errorCode + ")";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Reading the code from the incoming SMS needs the SMS permission, which the app does not ask for. */
    public static void getSmsContent(Context context, EditText text) {
    }

    /** Disables the resend button for a minute, showing the seconds left. */
    public static void startCodeTimer(Context context, final Button button) {
        final CharSequence label = button.getText();
        button.setEnabled(false);
        new CountDownTimer(CODE_TIMER_MS, 1000) {
            @Override
            public void onTick(long left) {
                button.setText(left / 1000 + "s");
            }

            @Override
            public void onFinish() {
                button.setText(label);
                button.setEnabled(true);
            }
        }.start();
    }

    public static void closeDialogsOnCallback(Context context, AccountCustomDialog dialog) {
        if (dialog != null && dialog.isShowing()
                && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.dismiss();
        }
    }

    public static void closeDialogsOnDestroy(AccountCustomDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static Country getSharedprefrencesCountry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String code = prefs.getString("code", null);
        for (Country country : COUNTRIES) {
            if (country.getCountryCode().equals(code)) {
                return country;
            }
        }
        return COUNTRIES[0];
    }

    public static void saveCountry(Context context, Country country) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("code", country.getCountryCode()).apply();
    }
}
