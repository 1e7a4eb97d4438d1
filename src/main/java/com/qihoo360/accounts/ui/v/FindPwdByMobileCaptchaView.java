/*
 * Lets a user whose account has a bound mobile number reset the password with an SMS code. The
 * flow first requests an SMS code by RPC, then sends that code with a new password in a second
 * RPC, and on success builds a token record and logs in. Inflation must come first, because
 * onFinishInflate binds the views and setArguments then writes into them. Each RPC has its own
 * pending flag and progress dialog. The flag is set before sending and cleared by the RPC listener
 * or by the dialog's timeout, so repeated taps are ignored in the meantime.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.QucRpc;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;
import com.qihoo360.accounts.base.utils.DeviceUtils;
import com.qihoo360.accounts.base.utils.MD5Util;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 验证已绑定手机的账号 输入验证码&密码界面。
 */
public class FindPwdByMobileCaptchaView extends BaseUsercenterLayout implements View.OnClickListener {

    // country code
    private static final String KEY_COUNTRY_CODE = "_quc_subpage_country_code";

    // phone number
    private static final String KEY_PHONE = "_quc_subpage_phone";

    /**
     * Bundle key for whether to start the SMS reader and resend countdown on arrival; setArguments
     * treats a missing key as true.
     */
    private static final String KEY_COUNT_DOWN = "_quc_subpage_count_down";

    /**
     * Bundle key for the phone text to display; when it is empty, setArguments shows the raw
     * mPhone instead.
     */
    private static final String KEY_SHOW_PHONE = "_quc_subpage_show_phone";

    /**
     * RPC method names and fixed request values; mAutoLogin and mSecType are sent with the reset
     * request, and mResDataKey is passed as the last request argument.
     */
    private static String sendSmsCodeMethod = "CommonAccount.sendSmsCode";
    private static String findAccountPwdMethod = "CommonAccount.findAccountPwd";
    private static String mAutoLogin = "1";
    private static String mSecType = "data";
    private static String mResDataKey = "user";

    /**
     * Filled by setArguments and joined with no separator to form the "account" parameter, e.g.
     * "0086" and "5551234" give "00865551234".
     */
    private String mCountryCode;
    private String mPhone;
    /**
     * mSendAgainPending blocks a second SMS request and mSendSmsPending blocks a second reset
     * request; each is set before its RPC and cleared by its listener or its dialog timeout.
     */
    private boolean mSendAgainPending;
    private boolean mSendSmsPending;
    private Button mCaptchaDeleteBtn;
    private Button mCaptchaClickBtn;
    private EditText mCaptchaText;
    private EditText mPswText;
    private AccountCustomDialog mSendAgainDialog;
    private AccountCustomDialog mSavingPwdDialog;
    private Context mContext;
    private Button mShowPswBtn;
    private Button mDeletePswBtn;
    /**
     * Static, so the show/hide choice is shared by every instance and kept across screens for the
     * life of the process; true means the password is shown as plain text.
     */
    private static Boolean mIsShowPsw = true;// 是否显示密码

    /**
     * Builds the Bundle that setArguments reads; isCount true makes the screen start the SMS
     * reader and the countdown as soon as arguments arrive.
     */
    public static final Bundle generateArgs(String countryCode, String phone, boolean isCount, String showPhone) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_COUNTRY_CODE, countryCode);
        bundle.putString(KEY_PHONE, phone);
        bundle.putBoolean(KEY_COUNT_DOWN, isCount);
        bundle.putString(KEY_SHOW_PHONE, showPhone);
        return bundle;
    }

    public FindPwdByMobileCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCaptcha() {
        return mCaptchaText.getText().toString();
    }

    /**
     * initView must bind the fields before checkCaptcha and checkPassword attach their text
     * watchers, or those calls would hit null views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(R.string.qihoo_accounts_findpwd_by_mobile_title);
        initView();
        checkCaptcha();
        checkPassword();
    }

    @Override
    public void onClick(View v) {
        // Clear buttons empty their field and then give it focus and the soft keyboard, so the
        // user can type again at once.
        final int id = v.getId();
        if (id == R.id.findpwd_by_mobile_captcha_delete) {
            mCaptchaText.setText(null);
            AddAccountsUtils.setViewFocus(mCaptchaText);
            AddAccountsUtils.displaySoftInput(mContext, mCaptchaText);
        } else if (id == R.id.findpwd_by_mobile_captcha_send_click) {
            doCommandSendAgain();
        } else if (id == R.id.findpwd_by_mobile_savePwd_click) {
            doSavePwd();
        } else if (id == R.id.findpwd_by_mobile_savePwd_delete_password) {
            mPswText.setText(null);
            AddAccountsUtils.setViewFocus(mPswText);
            AddAccountsUtils.displaySoftInput(mContext, mPswText);
        } else if (id == R.id.findpwd_by_mobile_savePwd_show_password) {
            // Flips the shared flag, reapplies the transformation and button label, then moves the
            // cursor to the end of the text.
            mIsShowPsw = !mIsShowPsw;
            OnPwdChange();
            mPswText.setSelection(mPswText.getText().toString().length());
        }
    }

    private void initView() {
        // mContext is set first because the key and touch handlers wired below use it.
        mContext = getContext();
        mCaptchaText = (EditText) findViewById(R.id.findpwd_by_mobile_captcha_text);
        mCaptchaText.setOnKeyListener(onSendSmsCodeKey);
        mCaptchaDeleteBtn = (Button) findViewById(R.id.findpwd_by_mobile_captcha_delete);
        mCaptchaClickBtn = (Button) findViewById(R.id.findpwd_by_mobile_captcha_send_click);
        mCaptchaDeleteBtn.setOnClickListener(this);
        // The send button's listener is attached through a fresh lookup of the same id that
        // mCaptchaClickBtn holds.
        findViewById(R.id.findpwd_by_mobile_captcha_send_click).setOnClickListener(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout);
        // Touching anywhere in the row focuses the captcha field and opens the keyboard; returning
        // false lets the touch carry on to other handlers.
        layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                AddAccountsUtils.setViewFocus(mCaptchaText);
                AddAccountsUtils.displaySoftInput(mContext, mCaptchaText);
                return false;
            }
        });
        mPswText = (EditText) findViewById(R.id.findpwd_by_mobile_savePwd_passwd_input);
        mPswText.setOnKeyListener(onFindPwdKey);
        findViewById(R.id.findpwd_by_mobile_savePwd_click).setOnClickListener(this);
        mShowPswBtn = (Button) findViewById(R.id.findpwd_by_mobile_savePwd_show_password);
        mShowPswBtn.setOnClickListener(this);
        mDeletePswBtn = (Button) findViewById(R.id.findpwd_by_mobile_savePwd_delete_password);
        mDeletePswBtn.setOnClickListener(this);
        // Applies the current mIsShowPsw state so the field and the button label agree before the
        // first toggle.
        OnPwdChange();
        RelativeLayout pswLayout = (RelativeLayout) findViewById(R.id.findpwd_by_mobile_savePwd_psw_layout);
        pswLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                AddAccountsUtils.setViewFocus(mPswText);
                AddAccountsUtils.displaySoftInput(mContext, mPswText);
                return false;
            }
        });
    }

    /**
     * Enter in the captcha field only hides the keyboard and moves the cursor to the end; it does
     * not submit. Returning true consumes the key.
     */
    private final OnKeyListener onSendSmsCodeKey = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                AddAccountsUtils.hideSoftInput(mContext, mCaptchaText);
                mCaptchaText.setSelection(mCaptchaText.getText().toString().length());
                result = true;
                break;
            }
            return result;
        }
    };
    /**
     * Enter in the password field submits through doSavePwd. The key action is not checked, so
     * both the press and the release reach this handler.
     */
    private final OnKeyListener onFindPwdKey = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                AddAccountsUtils.hideSoftInput(mContext, mPswText);
                mPswText.setSelection(mPswText.getText().toString().length());
                doSavePwd();
                result = true;
                break;
            }
            return result;
        }
    };

    /**
     * Timeout handlers dismiss their dialog and clear the matching pending flag, so the user can
     * retry even if the RPC never answers.
     */
    private final AccountCustomDialog.ITimeoutListener mDialogTimeoutListener = new AccountCustomDialog.ITimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            mSendSmsPending = false;
        }
    };
    private final AccountCustomDialog.ITimeoutListener mSendAgainDialogTimeoutListener = new AccountCustomDialog.ITimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            mSendAgainPending = false;
        }
    };

    // 获取已绑定手机的账号下发到手机的短信验证码
    private void doCommandSendAgain() {
        // The keyboard is hidden even when a request is already pending and this call does nothing
        // more.
        AddAccountsUtils.hideSoftInput(mContext, mCaptchaText);
        if (!mSendAgainPending) {
            mSendAgainPending = true;

            // The value 4 given here is the same one handleSendAgainError passes to showErrorToast
            // for this request.
            mSendAgainDialog = AddAccountsUtils.showDoingDialog(mContext, 4);
            mSendAgainDialog.setTimeoutListener(mSendAgainDialogTimeoutListener);

            String countryCode = mCountryCode;
            String phonenumber = mPhone;
            // Callbacks are delivered on the main looper, so the listeners can update views
            // directly.
            QucRpc rpc = new QucRpc(mContext.getApplicationContext(), ClientAuthKey.getInstance(), mContext.getMainLooper(),
                    mSendSmsCodeListener);
            ArrayList<NameValuePair> extras = new ArrayList<NameValuePair>();
            extras.add(new BasicNameValuePair("account", countryCode + phonenumber));
            extras.add(new BasicNameValuePair("condition", "1"));
            extras.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(mContext)));
            rpc.request(sendSmsCodeMethod, extras, null, null);
        }
    }

    /**
     * Checks run in order: phone against the stored country pattern, then password, then captcha.
     * Any failing check returns without sending and without setting the pending flag.
     */
    private final void doSavePwd() {
        AddAccountsUtils.hideSoftInput(mContext, mPswText);
        if (!mSendSmsPending) {
            String password = mPswText.getText().toString();
            if (AddAccountsUtils.isPhoneNumberValid(mContext, mPhone, AddAccountsUtils.getSharedprefrencesCountry(getContext())
                    .getPattern())
                    && AddAccountsUtils.isPasswordValid(mContext, password)) {
                String captcha = mCaptchaText.getText().toString();
                if (AddAccountsUtils.isCaptchaValid(mContext, captcha)) {
                    // The flag is set before the dialog and the request, so a second tap or Enter
                    // is ignored until the callback or the timeout clears it.
                    mSendSmsPending = true;
                    mSavingPwdDialog = AddAccountsUtils.showDoingDialog(mContext, 5);
                    mSavingPwdDialog.setTimeoutListener(mDialogTimeoutListener);
                    QucRpc rpc = new QucRpc(mContext.getApplicationContext(), ClientAuthKey.getInstance(), mContext.getMainLooper(),
                            mFindPwdListener);
                    ArrayList<NameValuePair> extras = new ArrayList<NameValuePair>();
                    extras.add(new BasicNameValuePair("account", mCountryCode + mPhone));
                    extras.add(new BasicNameValuePair("smscode", captcha));
                    // The new password is sent as the MD5Util digest, not as typed.
                    extras.add(new BasicNameValuePair("newpwd", MD5Util.getMD5code(password)));
                    extras.add(new BasicNameValuePair("autoLogin", mAutoLogin));
                    extras.add(new BasicNameValuePair("sec_type", mSecType));
                    rpc.request(findAccountPwdMethod, extras, null, null, null, mResDataKey);
                }
            }
        }
    }

    // 根据 mIsShowPsw 切换密码明文/密文显示
    private void OnPwdChange() {
        if (mIsShowPsw) {
            mPswText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mShowPswBtn.setText(R.string.qihoo_accounts_hide_password);
        } else {
            mPswText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mShowPswBtn.setText(R.string.qihoo_accounts_show_password);
        }
    }

    // 添加验证码输入框数字更新监听器
    private void checkCaptcha() {
        // The delete button is visible only while the captcha field holds at least one character.
        mCaptchaText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCaptchaText.getText().toString().length() > 0) {
                    mCaptchaDeleteBtn.setVisibility(View.VISIBLE);
                } else {
                    mCaptchaDeleteBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    // 添加密码输入框数字更新监听器
    private void checkPassword() {
        // Same rule as the captcha field: the password delete button shows only while the field is
        // non-empty.
        mPswText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPswText.getText().toString().length() > 0) {
                    mDeletePswBtn.setVisibility(View.VISIBLE);
                } else {
                    mDeletePswBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * On success the flag and dialog are cleared, the captcha field is handed to the SMS reader,
     * and the countdown restarts on the send button; on error a toast is shown.
     */
    private final IQucRpcListener mSendSmsCodeListener = new IQucRpcListener() {
        @Override
        public void onRpcSuccess(RpcResponseInfo info) {
            mSendAgainPending = false;
            closeSendDialog();
            AddAccountsUtils.getSmsContent(mContext, mCaptchaText);
            AddAccountsUtils.startCodeTimer(mContext, mCaptchaClickBtn);
        }

        @Override
        public void onRpcError(int code, int subCode, String subMsg, RpcResponseInfo info) {
            mSendAgainPending = false;
            closeSendDialog();
            handleSendAgainError(code, subCode, subMsg);
        }
    };

    /**
     * The flag and dialog are cleared before the result is handled, so a navigation from the
     * handlers happens with the dialog already closed.
     */
    private final IQucRpcListener mFindPwdListener = new IQucRpcListener() {
        @Override
        public void onRpcSuccess(RpcResponseInfo info) {
            mSendSmsPending = false;
            closeLoadingDialog();
            handleSavePwdSuccess(info);
        }

        @Override
        public void onRpcError(int code, int subCode, String subMsg, RpcResponseInfo info) {
            mSendSmsPending = false;
            closeLoadingDialog();
            handleSavePwdError(code, subCode, subMsg);
        }
    };

    private final void handleSendAgainError(int code, int subCode, String subMsg) {
        AddAccountsUtils.showErrorToast(mContext, 4, code, subCode, subMsg);
    }

    /**
     * Called from onDestory to close both progress dialogs when the screen is torn down.
     */
    public final void closeDialogsOnDestroy() {
        AddAccountsUtils.closeDialogsOnDestroy(mSendAgainDialog);
        AddAccountsUtils.closeDialogsOnDestroy(mSavingPwdDialog);
    }

    private final void closeSendDialog() {
        AddAccountsUtils.closeDialogsOnCallback(mContext, mSendAgainDialog);
    }

    @Override
    public void setArguments(Bundle args) {
        // args must be non-null and the view already inflated, because the phone label and
        // mCaptchaText are used here.
        super.setArguments(args);
        mCountryCode = args.getString(KEY_COUNTRY_CODE);
        mPhone = args.getString(KEY_PHONE);
        String showPhone = args.getString(KEY_SHOW_PHONE);
        ((TextView) findViewById(R.id.findpwd_by_mobile_captcha_phone))
                .setText(TextUtils.isEmpty(showPhone) ? mPhone : showPhone);
        // A missing count-down key counts as true, so the reader and countdown start unless the
        // caller passed false.
        if (args.getBoolean(KEY_COUNT_DOWN, true)) {
            AddAccountsUtils.getSmsContent(mContext, mCaptchaText);
            AddAccountsUtils.startCodeTimer(mContext, mCaptchaClickBtn);
        }
    }

    @Override
    public final void closeLoadingDialog() {
        AddAccountsUtils.closeDialogsOnCallback(mContext, mSavingPwdDialog);
    }

    /**
     * 验证码找回密码成功
     * 
     * @param info
     */
    private final void handleSavePwdSuccess(RpcResponseInfo info) {
        // Logs in only when a full token record was built; null means handleFindPwdResult has
        // already switched views or shown an error.
        UserTokenInfo userinfo = handleFindPwdResult(mPhone, info);
        if (userinfo != null) {
            onLoginSuccess(userinfo);
        }
    }

    /**
     * 验证码找回密码成功后的数据处理
     * 
     * @param info
     */
    private final UserTokenInfo handleFindPwdResult(String account, RpcResponseInfo info) {
        // With no JSON body the user is sent to the login view. Otherwise Q and T come from the
        // cookies first. If either is missing or empty, both are read from the JSON fields "q" and
        // "t". For example, a cookie Q with no cookie T makes both come from JSON. If either is
        // still empty, error 10002/20002 is reported as a reset error and null is returned.
        UserTokenInfo userinfo = new UserTokenInfo();
        JSONObject user = info.getJsonObject();
        if (user == null) {
            showView("login_view", null);
            userinfo = null;
        } else {
            Map<String, String> cookies = info.getCookies();
            String q = cookies != null && cookies.containsKey("Q") ? cookies.get("Q") : "";
            String t = cookies != null && cookies.containsKey("T") ? cookies.get("T") : "";
            if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
                q = user.optString("q");
                t = user.optString("t");
                if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
                    handleSavePwdError(10002, 20002, null);
                    return null;
                }
            }
            // u holds the phone without the country code, unlike the account parameter sent in the
            // requests.
            userinfo.u = account;
            userinfo.qid = user.optString("qid");
            userinfo.mUsername = user.optString("username");
            userinfo.mLoginEmail = user.optString("loginemail");
            userinfo.q = q;
            userinfo.t = t;
            userinfo.mNickname = user.optString("nickname");
            // Any nonzero head_flag gives true; a missing field gives optInt's 0 and so false.
            userinfo.mAvatorFlag = user.optInt("head_flag") != 0 ? true : false;
            userinfo.mAvatorUrl = user.optString("head_pic");
            userinfo.mSecPhoneZone = user.optJSONObject("secmobile").optString("zone");
            userinfo.mSecPhoneNumber = user.optJSONObject("secmobile").optString("number");
            userinfo.mSecEmail = user.optString("secemail");
            // The whole JSON object is kept, along with the fields picked out above.
            userinfo.orgInfo = user;
        }
        return userinfo;
    }

    /**
     * The value 5 matches the value used for the reset dialog. For subCode 1351 the screen also
     * goes back to the previous view after the toast.
     */
    private final void handleSavePwdError(int code, int subCode, String subMsg) {
        AddAccountsUtils.showErrorToast(mContext, 5, code, subCode, subMsg);
        if (subCode == 1351) {
            backView();
        }
    }

    @Override
    public void onDestory() {
        super.onDestory();
        closeDialogsOnDestroy();
    }
}
