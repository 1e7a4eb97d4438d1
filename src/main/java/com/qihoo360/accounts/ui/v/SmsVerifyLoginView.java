/*
 * Runs a login screen where the user types an SMS code. The caller passes country code, phone, vt
 * and display options through setArguments. doCommandLogin then sends country code plus phone with
 * the typed code through Login. Send-again requests go to DownSmsLoginSendSmsCode with the same
 * account and vt. A need-captcha or wrong-captcha login callback fetches an image captcha, and
 * later logins send its text and sc. Three pending flags block duplicate login, send-again and
 * captcha requests; their callbacks clear them, and dialog timeouts also clear the login and
 * send-again flags.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.Captcha;
import com.qihoo360.accounts.api.auth.DownSmsLoginSendSmsCode;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.i.ICaptchaListener;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.i.ILoginSendSmsListener;
import com.qihoo360.accounts.api.auth.model.CaptchaData;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.text.html.QihooHtmlTagHandler;

import org.json.JSONObject;

/**
 * 短信校验登录页面
 */
public class SmsVerifyLoginView extends BaseUsercenterLayout implements OnClickListener {

    /**
     * Bundle keys shared by generateArgs and setArguments; changing a key on one side only breaks
     * the handoff between them.
     */
    private static final String KEY_COUNTRY_CODE = "_quc_subpage_country_code";

    private static final String KEY_PHONE = "_quc_subpage_phone";

    private static final String KEY_COUNT_DOWN = "_quc_subpage_count_down";

    private static final String KEY_SHOW_PHONE = "_quc_subpage_show_phone";

    private static final String KEY_SEND_SMS_VT = "_quc_subpage_send_sms_vt";

    private TextView mPhoneTextView;

    private EditText mPhoneCaptchaEditText;

    private Button mPhoneCaptchaDel;

    private Button mCaptchaSendClick;

    private Button mLoginClick;

    private View mCaptchaLayout;

    private EditText mCaptchaEditText;

    private Button mCaptchBtnDel;

    private ImageView mCaptchaImage;

    private TextView mVerifyProtocal;

    private Context mContext;

    /**
     * SendSmsAgain dialog
     */
    private boolean mSendAgainPending = false;

    /**
     * Progress dialog shown while a send-again request runs; the send callbacks, its timeout or
     * onDestory close it.
     */
    private AccountCustomDialog mSendAgainDialog = null;

    /**
     * Login dialog
     */
    private boolean mLoginPending = false;

    /**
     * Progress dialog shown while a login runs; closeLoadingDialog closes it on the error and
     * captcha callbacks, and onDestory closes it too.
     */
    private AccountCustomDialog mLoginDialog = null;

    private String mCountryCode;

    private String mPhone;

    /**
     * Passed unchanged to every sendSmsCode call; setArguments sets it from the arguments bundle.
     */
    private String mVt;

    private Login mLogin;

    /**
     * Created on the first send-again and then reused, so all later requests share this instance
     * and mSendSmsListener.
     */
    private DownSmsLoginSendSmsCode mDownSmsLoginSendSmsCode;

    /**
     * Null until a captcha image has arrived. Once set, doCommandLogin requires valid captcha
     * text, and any login error fetches a new image.
     */
    private CaptchaData mCaptcha = null;

    /**
     * True while a captcha fetch is running; doCommandCaptcha ignores calls until the success or
     * error callback clears it.
     */
    private boolean mCaptchaPending = false;

    public SmsVerifyLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the bundle that setArguments reads. countDown true makes setArguments call
     * getSmsContent and startCodeTimer at once. A non-empty showPhone is displayed in place of
     * phone.
     */
    public static final Bundle generateArgs(String countryCode, String phone, boolean countDown, String showPhone, String vt) {
        Bundle args = new Bundle();
        args.putString(KEY_COUNTRY_CODE, countryCode);
        args.putString(KEY_PHONE, phone);
        args.putBoolean(KEY_COUNT_DOWN, countDown);
        args.putString(KEY_SHOW_PHONE, showPhone);
        args.putString(KEY_SEND_SMS_VT, vt);
        return args;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context is cached here, so the helpers that use mContext work only after inflation
        // has finished.
        this.mContext = getContext();
        initView();
    }

    private void initView() {
        this.setTitle(R.string.qihoo_accounts_sms_verify_login);
        mPhoneTextView = findView(R.id.sms_verify_captcha_phone);
        //验证码输入框
        mPhoneCaptchaEditText = findView(R.id.sms_verify_captcha_text);
        mPhoneCaptchaDel = findView(R.id.sms_verify_captcha_delete);
        mCaptchaSendClick = findView(R.id.sms_verify_captcha_send_click);
        // Enter in the SMS code field submits the login, the same as the login button.
        mPhoneCaptchaEditText.setOnKeyListener(mPhoneCaptchaKeyListener);
        mPhoneCaptchaEditText.addTextChangedListener(new InputTextWatcher(mPhoneCaptchaDel));
        mPhoneCaptchaDel.setOnClickListener(this);
        mCaptchaSendClick.setOnClickListener(this);

        mLoginClick = findView(R.id.sms_verify_login_click);
        mLoginClick.setOnClickListener(this);

        //验证区域
        mCaptchaLayout = findView(R.id.sms_verify_login_captcha_layout);
        mCaptchaEditText = findView(R.id.sms_verify_login_captcha_text);
        mCaptchBtnDel = findView(R.id.sms_verify_login_delete_captcha_btn);
        mCaptchaImage = findView(R.id.sms_verify_login_captcha_imageView);
        mCaptchaEditText.setOnKeyListener(mCaptchKeyListener);
        mCaptchaEditText.addTextChangedListener(new InputTextWatcher(mCaptchBtnDel));
        mCaptchBtnDel.setOnClickListener(this);
        mCaptchaImage.setOnClickListener(this);

        //协议内容
        mVerifyProtocal = findView(R.id.sms_verify_protocal);
        // The protocol text is an HTML string resource; it is parsed with this tag handler set to
        // the green color, and LinkMovementMethod makes its links respond to taps.
        final QihooHtmlTagHandler verifyProtocalHandler = new QihooHtmlTagHandler(mContext);
        int qihooOpenIdColor = mContext.getResources().getColor(R.color.qihoo_accounts_green);
        verifyProtocalHandler.setColor(qihooOpenIdColor);
        mVerifyProtocal.setText(Html.fromHtml(mContext.getResources().getString(R.string.qihoo_accounts_sms_verify_login_protocal),
                null, verifyProtocalHandler));
        mVerifyProtocal.setMovementMethod(new LinkMovementMethod());
    }

    @SuppressWarnings("unchecked")
    private <T> T findView(int id) {
        // The unchecked cast gives the caller's field type. A view of the wrong type fails with
        // ClassCastException at the assignment, and an unknown id returns null.
        final View view = this.findViewById(id);
        return null == view ? null : (T) view;
    }

    private void closeSendSmsCodeDialog() {
        AddAccountsUtils.closeDialogsOnCallback(mContext, this.mSendAgainDialog);
    }

    @Override
    public void closeLoadingDialog() {
        AddAccountsUtils.closeDialogsOnCallback(mContext, this.mLoginDialog);
    }

    private final OnKeyListener mPhoneCaptchaKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ENTER starts a login and is consumed; every other key returns false and edits
            // the field normally.
            boolean done = (KeyEvent.KEYCODE_ENTER == keyCode);
            if (done) {
                AddAccountsUtils.hideSoftInput(mContext, mPhoneCaptchaEditText);
                doCommandLogin();
            }
            return done;
        }
    };

    private final OnKeyListener mCaptchKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean done = (KeyEvent.KEYCODE_ENTER == keyCode);
            if (done) {
                AddAccountsUtils.hideSoftInput(mContext, mCaptchaEditText);
                //EditText的setSelection函数来设定光标位置
                mCaptchaEditText.setSelection(mCaptchaEditText.getText().toString().length());
                doCommandLogin();
            }
            return done;
        }
    };

    private final ILoginListener mLoginListener = new ILoginListener() {

        @Override
        public void onLoginSuccess(UserTokenInfo retToken) {
            mLoginPending = false;
            // The token's u is overwritten with the phone as passed in, without the country code.
            retToken.u = mPhone;
            handleLoginSuccess(retToken);
        }

        @Override
        public void onLoginError(int errorType, int errorCode, String errorMsg, JSONObject result) {
            mLoginPending = false;
            closeLoadingDialog();
            // Once a captcha is in use, any login error requests a fresh image, so the next
            // attempt is made against a new captcha.
            if (null != mCaptcha) {
                doCommandCaptcha();
            }
            handleLoginError(errorType, errorCode, errorMsg, result);
        }

        @Override
        public void onLoginNeedCaptcha() {
            mLoginPending = false;
            closeLoadingDialog();
            // Fetching the captcha sets mCaptcha, and from then on doCommandLogin demands captcha
            // text.
            doCommandCaptcha();
        }

        @Override
        public void onLoginWrongCaptcha() {
            mLoginPending = false;
            closeLoadingDialog();
            doCommandCaptcha();
            Toast.makeText(mContext, SmsVerifyLoginView.this.getResources().getText(R.string.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginNeedDynaminPwd(int errorType, String errorMsg, JSONObject result) {

        }

        @Override
        public void onLoginNeedEmailActive(String userName, String url) {

        }

    };

    private final void handleCaptchaSuccess(CaptchaData captcha) {
        this.mCaptcha = captcha;
        // The captcha area is shown before decoding, so it stays visible even when decoding fails.
        mCaptchaLayout.setVisibility(VISIBLE);
        final byte[] bytes = captcha.bytes;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full size (sample size 1) in ARGB_8888. Marking the bitmap as high
            // density sets how it is scaled when drawn, and FIT_XY then stretches it to the view.
            // Any failure, including a null bitmap reaching setDensity, is caught and leaves the
            // previous image in place.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
            mCaptchaImage.setImageBitmap(bitmap);
            mCaptchaImage.setAdjustViewBounds(true);
            mCaptchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
        }
    }

    private final void handleCaptchaError(int ret) {
        AddAccountsUtils.showErrorToast(mContext, 1, 10002, 201011, "");
    }

    private final void handleLoginSuccess(UserTokenInfo retToken) {
        SmsVerifyLoginView.this.onLoginSuccess(retToken);
    }

    private final void handleLoginError(int errorType, int errorCode, String errorMsg, JSONObject result) {
        // The base class decides whether the error is reported; the toast appears only when
        // onLoginError returns true.
        if (SmsVerifyLoginView.this.onLoginError(errorType, errorCode, errorMsg)) {
            AddAccountsUtils.showErrorToast(mContext, 1, errorType, errorCode, errorMsg);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each delete button clears its field, focuses it and shows the
        // keyboard. The login and send buttons start their requests, and a tap on the captcha
        // image fetches a new one.
        int id = v.getId();
        //手机校验码
        if (id == R.id.sms_verify_captcha_delete) {
            mPhoneCaptchaEditText.setText("");
            //焦点移到 SmsCaptcha输入框中
            AddAccountsUtils.setViewFocus(mPhoneCaptchaEditText);
            AddAccountsUtils.displaySoftInput(mContext, mPhoneCaptchaEditText);
        } else if (id == R.id.sms_verify_login_click) {
            doCommandLogin();
        } else if (id == R.id.sms_verify_captcha_send_click) {
            doCommandSendSmsCodeAgain();
        } else if (id == R.id.sms_verify_login_delete_captcha_btn) {
            mCaptchaEditText.setText("");
            AddAccountsUtils.setViewFocus(mCaptchaEditText);
            AddAccountsUtils.displaySoftInput(mContext, mCaptchaEditText);
        } else if (id == R.id.sms_verify_login_captcha_imageView) {
            doCommandCaptcha();
        }
    }

    private final void doCommandCaptcha() {
        // Repeated taps on the image start at most one Captcha request at a time.
        if (!mCaptchaPending) {
            mCaptchaPending = true;
            // Built on the application context, with callbacks delivered on the main looper.
            new Captcha(mContext.getApplicationContext(), ClientAuthKey.getInstance(), mContext.getMainLooper(), mCaptchaListener).getCaptcha();
        }
    }

    private final ICaptchaListener mCaptchaListener = new ICaptchaListener() {
        @Override
        public void onCaptchaSuccess(CaptchaData captcha) {
            mCaptchaPending = false;
            handleCaptchaSuccess(captcha);
        }

        @Override
        public void onCaptchaError(int errorCode) {
            mCaptchaPending = false;
            handleCaptchaError(errorCode);
        }
    };

    /**
     * The SMS code must pass isCaptchaValid. If a captcha is showing, its text must pass too, and
     * capt_id is mCaptcha.sc only when that text is non-empty. Example: with no captcha, the code
     * goes with empty capt_id and captcha; with "ab12" typed into a shown captcha, sc and "ab12"
     * are sent.
     */
    private void doCommandLogin() {
        AddAccountsUtils.hideSoftInput(mContext, mPhoneCaptchaEditText);
        if (!mLoginPending) {//没有登录正在进行
            String smsCode = mPhoneCaptchaEditText.getText().toString();
            //检验验证码
            if ((AddAccountsUtils.isCaptchaValid(mContext, smsCode))) {
                String captcha = "";
                if (null != mCaptcha) {
                    captcha = mCaptchaEditText.getText().toString();
                }
                String capt_id = "";
                if (null != mCaptcha && !TextUtils.isEmpty(captcha)) {
                    capt_id = mCaptcha.sc;
                }
                if (null == mCaptcha || AddAccountsUtils.isCaptchaValid(mContext, captcha)) {
                    // The flag is set before the request starts, so another tap or ENTER does
                    // nothing until a callback or the dialog timeout clears it.
                    mLoginPending = true;
                    mLoginDialog = AddAccountsUtils.showDoingDialog(mContext, 1);
                    mLoginDialog.setTimeoutListener(mLoginTimeoutListener);

                    // A new Login is created for every attempt, with callbacks on the main looper.
                    Login login = new Login(mContext.getApplicationContext(), ClientAuthKey.getInstance(), this.getContext().getMainLooper(), mLoginListener);
                    // The account is a plain concatenation: country code "+1" and phone "5550100"
                    // give "+15550100".
                    String account = mCountryCode + mPhone;
                    String password = smsCode;
                    login.loginBySmsCode(account, password, capt_id, captcha);
                }
            }
        }
    }

    private void doCommandSendSmsCodeAgain() {
        // The pending flag and dialog are set before the request. Success closes the dialog and
        // calls getSmsContent and startCodeTimer, the same pair setArguments runs when counting
        // down.
        AddAccountsUtils.hideSoftInput(mContext, mPhoneCaptchaEditText);
        if (!mSendAgainPending) {
            mSendAgainPending = true;
            mSendAgainDialog = AddAccountsUtils.showDoingDialog(mContext, 4);
            mSendAgainDialog.setTimeoutListener(mSendAgainDialogTimeoutListener);
            if (null == mDownSmsLoginSendSmsCode) {
                mDownSmsLoginSendSmsCode = new DownSmsLoginSendSmsCode(mContext, ClientAuthKey.getInstance(), mSendSmsListener);
            }
            mDownSmsLoginSendSmsCode.sendSmsCode(mCountryCode + mPhone, mVt);
        }
    }

    private final AccountCustomDialog.ITimeoutListener mSendAgainDialogTimeoutListener = new AccountCustomDialog.ITimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            // On timeout this listener dismisses the dialog and clears the flag, so the send
            // button works again.
            dialog.dismiss();
            mSendAgainPending = false;
        }
    };

    private final AccountCustomDialog.ITimeoutListener mLoginTimeoutListener = new AccountCustomDialog.ITimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            // Clears only the pending flag, so another login can start.
            mLoginPending = false;
        }
    };

    private final ILoginSendSmsListener mSendSmsListener = new ILoginSendSmsListener() {

        @Override
        public void onSendSmsCodeSuccess(DownSmsResultInfo downSmsResultInfo, boolean needCaptcha) {
            mSendAgainPending = false;
            closeSendSmsCodeDialog();
            AddAccountsUtils.getSmsContent(mContext, mPhoneCaptchaEditText);
            AddAccountsUtils.startCodeTimer(mContext, mCaptchaSendClick);
        }

        @Override
        public void onSendSmsCodeError(int errorType, int errorCode, String errorMsg) {
            mSendAgainPending = false;
            closeSendSmsCodeDialog();
            handleSendAgainError(errorType, errorCode, errorMsg);
        }

        // Captcha requests raised by the send-SMS call are not handled on this screen.
        @Override
        public void onLoginNeedCaptcha() {
        }

        @Override
        public void onLoginWrongCaptcha() {
        }
    };

    private final void handleSendAgainError(int type, int error, String errorDescription) {
        AddAccountsUtils.showErrorToast(mContext, 4, type, error, errorDescription);
    }

    @Override
    public void setArguments(Bundle arguments) {
        // Must be called after onFinishInflate, because it writes to mPhoneTextView. A missing
        // count-down key defaults to true, so the timer starts unless the caller passes false.
        super.setArguments(arguments);
        mCountryCode = arguments.getString(KEY_COUNTRY_CODE);
        mPhone = arguments.getString(KEY_PHONE);
        mVt = arguments.getString(KEY_SEND_SMS_VT);
        String phone = arguments.getString(KEY_SHOW_PHONE);
        mPhoneTextView.setText(TextUtils.isEmpty(phone) ? mPhone : phone);
        if (arguments.getBoolean(KEY_COUNT_DOWN, true)) {
            AddAccountsUtils.getSmsContent(mContext, mPhoneCaptchaEditText);
            AddAccountsUtils.startCodeTimer(mContext, mCaptchaSendClick);
        }
    }

    @Override
    public void onDestory() {
        // Closes both progress dialogs so they do not stay open after the view is torn down.
        super.onDestory();
        AddAccountsUtils.closeDialogsOnDestroy(mSendAgainDialog);
        AddAccountsUtils.closeDialogsOnDestroy(mLoginDialog);
    }

    /**
     * Only defers to URLSpan's own click handling.
     */
    private class QihooUrlSpan extends URLSpan {
        public QihooUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }
}
