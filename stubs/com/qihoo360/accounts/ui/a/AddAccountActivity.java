package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.v.BaseUsercenterLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the account SDK's account activity (the account SDK is not available). It hosts
 * the account pages: each page is a layout registered under a key; showView inflates it, hands it
 * its arguments and puts it on top of a back stack; backView (and Back) returns to the page below,
 * or closes the activity from the first one. The first page shown is "login_view". A page that
 * logs a user in calls {@link #handleLoginSuccess}, which subclasses implement.
 */
public class AddAccountActivity extends Activity {

    public static final String KEY_LOGIN_VIEW = "login_view";
    public static final String KEY_SMS_VERIFY_LOGIN = "sms_verify_login";
    public static final String KEY_FINDPWD_BY_MOBILE = "findpwd_by_mobile_captcha";
    public static final String KEY_SELECT_COUNTRIES = "select_countries";

    private final Map<String, Integer> pages = new HashMap<String, Integer>();
    private final ArrayList<View> stack = new ArrayList<View>();

    public AddAccountActivity() {
        pages.put(KEY_LOGIN_VIEW, R.layout.qihoo_accounts_sms_verify_send_code_view);
        pages.put(KEY_SMS_VERIFY_LOGIN, R.layout.qihoo_accounts_sms_verify_login_view);
        pages.put(KEY_FINDPWD_BY_MOBILE, R.layout.qihoo_accounts_findpwd_mobile_captcha_view);
        pages.put(KEY_SELECT_COUNTRIES, R.layout.qihoo_accounts_select_countries_view);
    }

    /** Registers (or replaces) the layout shown for a page key. */
    protected void setPage(String key, int layoutRes) {
        pages.put(key, layoutRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showView(KEY_LOGIN_VIEW, null);
    }

    public void showView(String key, Bundle args) {
        Integer layout = pages.get(key);
        if (layout == null) {
            throw new IllegalArgumentException("no account page " + key);
        }
        View page = getLayoutInflater().inflate(layout, null);
        if (args != null && page instanceof BaseUsercenterLayout) {
            ((BaseUsercenterLayout) page).setArguments(args);
        }
        stack.add(page);
        setContentView(page);
        if (page instanceof BaseUsercenterLayout) {
            ((BaseUsercenterLayout) page).onResume();
        }
    }

    public void backView() {
        if (stack.size() <= 1) {
            finish();
            return;
        }
        View top = stack.remove(stack.size() - 1);
        if (top instanceof BaseUsercenterLayout) {
            ((BaseUsercenterLayout) top).onDestory();
        }
        View page = stack.get(stack.size() - 1);
        setContentView(page);
        if (page instanceof BaseUsercenterLayout) {
            ((BaseUsercenterLayout) page).onResume();
        }
    }

    @Override
    public void onBackPressed() {
        backView();
    }

    @Override
    protected void onDestroy() {
        for (View page : stack) {
            if (page instanceof BaseUsercenterLayout) {
                ((BaseUsercenterLayout) page).onDestory();
            }
        }
        stack.clear();
        super.onDestroy();
    }

    /** A page logged the user in. Subclasses finish the login; by default the activity closes. */
    public void handleLoginSuccess(UserTokenInfo info) {
        finish();
    }
}
