/*
 * Binds a phone number to an account after a third-party platform sign-in, or skips that step, by
 * calling the account server's CommonAccount.oauthLogin. setArguments supplies the platform access
 * token, openid and platform name. When the phone field loses focus, a
 * CommonAccount.checkAccountExist call decides whether the password row is shown. The send-code
 * button calls CommonAccount.sendSmsCodeNew, which may first require an image captcha, and its
 * result is kept in mVt for the final request. Each request has a pending flag that blocks
 * duplicates; the flag is cleared by the request's listener or by its dialog's timeout.
 */
package com.qihoo.socialize.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo.socialize.model.RpcAuthInfo;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.Captcha;
import com.qihoo360.accounts.api.auth.QucRpc;
import com.qihoo360.accounts.api.auth.i.ICaptchaListener;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.model.CaptchaData;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.BaseUseInfo;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;
import com.qihoo360.accounts.base.utils.DeviceUtils;
import com.qihoo360.accounts.base.utils.MD5Util;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.v.AccountCustomDialog;
import com.qihoo360.accounts.ui.v.BaseUsercenterLayout;
import com.qihoo360.accounts.ui.v.SelectCountriesItemView;
import com.qihoo360.socializeui.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CompleteUserInfoView extends BaseUsercenterLayout implements View.OnClickListener {

    private static final String TAG = CompleteUserInfoView.class.getSimpleName();
    private Context mContext;

    private Button mJumpBtn;

    private SelectCountriesItemView mCountryItemView;
    private EditText mPhoneText;

    private EditText mPswText;
    private View mPswLayout;

    private View mCaptchaLayout;
    private EditText mCaptchaEdit;
    private ImageView mCaptchaImage;
    private Button mShowPswBtn;

    private EditText mPhoneCaptchaEdit;

    private Button mCaptchaDeleteBtn;
    private Button mDelPhoneBtn;
    private Button mDeletePswBtn;
    private Button mPhoneCaptchaDeleteBtn;
    private Button mPhoneCaptchaClickBtn;

    /**
     * Static, so the show/hide password choice is shared by every instance in the process and
     * carries over to the next view created.
     */
    private static Boolean mIsShowPsw = false;

    private String mAccessToken;
    private String mOpenId;
    private String mPlatformName;
    /**
     * Avatar size sent as head_type; setArguments replaces it with the caller's value and falls
     * back to "s" when that value is missing or empty.
     */
    private String mHeadType = "s";
    /**
     * String returned by a successful send-code request; it is added as "vt" to oauthLogin only
     * when non-empty.
     */
    private String mVt;
    private boolean mCheckPwdPending = false;

    /**
     * These keys are written by generateArgs and read back by setArguments, so both must use the
     * same constants.
     */
    private static final String KEY_ACCESS_TOKEN = "_quc_subpage_access_token";
    private static final String KEY_OPEN_ID = "_quc_subpage_open_id";
    private static final String KEY_PLATFORM_NAME = "_quc_subpage_platform_name";

    /**
     * Last downloaded image captcha. While it is null, the send-code request goes out with empty
     * sc and uc; once it is set, the typed captcha text must pass validation first.
     */
    private CaptchaData mCaptcha;
    /**
     * Controls both whether the password row is visible and whether doSetUserInfo validates the
     * password before submitting.
     */
    private boolean mIsShowPwdLayout = false;

    public CompleteUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Packs the platform sign-in values into the Bundle that setArguments expects for this view.
     */
    public static Bundle generateArgs(String mAccessToken,
                                      String mOpenId,
                                      String mPlantformName) {
        Bundle args = new Bundle();
        args.putString(KEY_ACCESS_TOKEN, mAccessToken);
        args.putString(KEY_OPEN_ID, mOpenId);
        args.putString(KEY_PLATFORM_NAME, mPlantformName);
        return args;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(R.string.qihoo_accounts_bind_phone_title);

        initView();
        checkPwdLayout();
    }

    private void initView() {

        mContext = getContext();

        mJumpBtn = (Button) findViewById(R.id.qihoo_accounts_top_right);
        mJumpBtn.setVisibility(View.VISIBLE);
        mJumpBtn.setText(R.string.qihoo_accounts_bind_phone_jump);
        mJumpBtn.setOnClickListener(this);

        mCountryItemView = (SelectCountriesItemView) findViewById(R.id.qihoo_accounts_select_country_item_view);

        mPhoneText = (EditText) findViewById(R.id.auth_down_sms_tel_text);
        mDelPhoneBtn = (Button) findViewById(R.id.auth_down_sms_delete_tel);
        mDelPhoneBtn.setOnClickListener(this);
        // Each field's delete button is visible only while that field holds text.
        setCheckBtn(mPhoneText, mDelPhoneBtn);

        mPswText = (EditText) findViewById(R.id.auth_password);
        mDeletePswBtn = (Button) findViewById(R.id.auth_delete_password);
        mShowPswBtn = (Button) findViewById(R.id.auth_show_password);
        mShowPswBtn.setOnClickListener(this);
        mDeletePswBtn.setOnClickListener(this);
        // Applies the shared show-password state before the user touches anything, so a choice
        // made in an earlier instance takes effect here.
        OnPwdChange();
        setCheckBtn(mPswText, mDeletePswBtn);
        mPswLayout = findViewById(R.id.qihoo_accounts_auth_psw_total_layout);
        // mIsShowPwdLayout starts false, so the password row is hidden until a server response
        // turns it on.
        showPasswdView();

        mCaptchaLayout = findViewById(R.id.auth_captcha_layout);

        mCaptchaEdit = (EditText) findViewById(R.id.auth_captcha_text);
        mCaptchaDeleteBtn = (Button) findViewById(R.id.auth_delete_captcha_btn);
        mCaptchaImage = (ImageView) findViewById(R.id.auth_captcha_imageView);
        mCaptchaDeleteBtn.setOnClickListener(this);
        mCaptchaImage.setOnClickListener(this);
        setCheckBtn(mCaptchaEdit, mCaptchaDeleteBtn);

        mPhoneCaptchaEdit = (EditText) findViewById(R.id.auth_down_sms_captcha_text);
        mPhoneCaptchaDeleteBtn = (Button) findViewById(R.id.auth_down_sms_captcha_delete);
        mPhoneCaptchaClickBtn = (Button) findViewById(R.id.auth_down_sms_captcha_send_click);
        mPhoneCaptchaDeleteBtn.setOnClickListener(this);
        mPhoneCaptchaClickBtn.setOnClickListener(this);
        setCheckBtn(mPhoneCaptchaEdit, mPhoneCaptchaDeleteBtn);

        findViewById(R.id.auth_click).setOnClickListener(this);

        RelativeLayout mPhoneLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_auth_down_sms_phone_layout);
        // This local variable shadows the mPswLayout field: the field is the outer layout that
        // gets hidden, while this inner row only receives the touch handler.
        RelativeLayout mPswLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_auth_psw_layout);

        // Touching anywhere in the row focuses its edit field and opens the keyboard; returning
        // false lets the touch continue to normal handling.
        mPhoneLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AddAccountsUtils.setViewFocus(mPhoneText);
                AddAccountsUtils.displaySoftInput(mContext, mPhoneText);
                return false;
            }
        });

        mPswLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AddAccountsUtils.setViewFocus(mPswText);
                AddAccountsUtils.displaySoftInput(mContext, mPswText);
                return false;
            }
        });

        mCaptchaLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                AddAccountsUtils.setViewFocus(mCaptchaEdit);
                AddAccountsUtils.displaySoftInput(mContext, mCaptchaEdit);

                return false;
            }
        });
    }

    private void checkPwdLayout() {
        // The account-exists check runs only when focus leaves the phone field, not on every
        // keystroke.
        mPhoneText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    doCheckPwd();
                }
            }
        });
    }

    /**
     * Sends the check only when the number matches the selected country's pattern, validated
     * without a toast. The account is the country code followed by the number, with type "2". On
     * success, errno 0 shows the password row and any other errno hides it. Errors are ignored, so
     * the row keeps its current state.
     */
    private void doCheckPwd() {
        if (!mCheckPwdPending) {
            String tel = mPhoneText.getText().toString();
            if (AddAccountsUtils.isPhoneNumberValidNoToast(mContext, tel, mCountryItemView.getPattern())) {
                QucRpc rpc = new QucRpc(mContext, ClientAuthKey.getInstance(), mContext.getMainLooper(),
                        new IQucRpcListener() {

                            @Override
                            public void onRpcSuccess(RpcResponseInfo info) {
                                if (info.errno == 0) {
                                    mIsShowPwdLayout = true;
                                    showPasswdView();
                                } else {
                                    mIsShowPwdLayout = false;
                                    showPasswdView();

                                }
                            }

                            @Override
                            public void onRpcError(int code, int emode, String einfo, RpcResponseInfo info) {
                            }
                        });
                ArrayList<NameValuePair> querys = new ArrayList<NameValuePair>();
                querys.add(new BasicNameValuePair("account", mCountryItemView.getCountryCode() + tel));
                querys.add(new BasicNameValuePair("type", "2"));
                rpc.request("CommonAccount.checkAccountExist", querys, null, CoreConstant.ResponseDataType.RESPONSE_STRING);
            }
        }
    }

    /**
     * HideReturnsTransformationMethod shows the password as plain text, and
     * PasswordTransformationMethod masks it; the button label is set to offer the opposite action.
     */
    private void OnPwdChange() {
        if (mIsShowPsw) {
            mPswText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mShowPswBtn.setText(R.string.qihoo_accounts_hide_password);
        } else {
            mPswText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mShowPswBtn.setText(R.string.qihoo_accounts_show_password);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mAccessToken = args.getString(KEY_ACCESS_TOKEN);
        mOpenId = args.getString(KEY_OPEN_ID);
        mPlatformName = args.getString(KEY_PLATFORM_NAME);
        mHeadType = args.getString("user_head_icon_size");
        if (TextUtils.isEmpty(mHeadType)) {
            mHeadType = "s";
        }
        if (mSupportOversea) {
            mCountryItemView.setVisibility(View.VISIBLE);
        } else {
            mCountryItemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCountryItemView.updateCountryInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.auth_down_sms_delete_tel) {
            mPhoneText.setText(null);
            AddAccountsUtils.setViewFocus(mPhoneText);
            AddAccountsUtils.displaySoftInput(mContext, mPhoneText);
        } else if (id == R.id.auth_delete_password) {
            mPswText.setText(null);
            AddAccountsUtils.setViewFocus(mPswText);
            AddAccountsUtils.displaySoftInput(mContext, mPswText);
        } else if (id == R.id.auth_delete_captcha_btn) {
            mCaptchaEdit.setText(null);
            AddAccountsUtils.setViewFocus(mCaptchaEdit);
            AddAccountsUtils.displaySoftInput(mContext, mCaptchaEdit);
        } else if (id == R.id.auth_captcha_imageView) {
            mCaptchaEdit.setText(null);
            AddAccountsUtils.setViewFocus(mCaptchaEdit);
            doCommandDownCaptcha();
        } else if (id == R.id.auth_show_password) {
            // Flips the shared flag. The cursor is then moved to the end, because changing the
            // transformation method can leave it elsewhere.
            mIsShowPsw = !mIsShowPsw;
            OnPwdChange();
            Editable etable = mPswText.getText();
            mPswText.setSelection(etable.toString().length());
        } else if (id == R.id.auth_down_sms_captcha_send_click) {
            doCommandSendAgain();
        } else if (id == R.id.auth_click) {
            // The main button submits the filled form with skip_fill "0"; the top-right jump
            // button below submits with "1", which sends only the platform fields.
            doSetUserInfo("0");
        } else if (id == R.id.auth_down_sms_captcha_delete) {
            mPhoneCaptchaEdit.setText(null);
            AddAccountsUtils.setViewFocus(mPhoneCaptchaEdit);
            AddAccountsUtils.displaySoftInput(mContext, mPhoneCaptchaEdit);
        } else if (id == R.id.qihoo_accounts_top_right) {
            doSetUserInfo("1");
        }
    }

    @Override
    public void closeLoadingDialog() {
        super.closeLoadingDialog();
        AddAccountsUtils.closeDialogsOnCallback(mContext, mSetUserInfoDialog);
    }

    /**
     * Builds the oauthLogin query from the platform fields. With skipFill "0" it validates the
     * phone, then the SMS code, then the password, but the password only when its row is visible.
     * Any failure returns before mSetUserInfoPending is set, so the user can fix the input and
     * retry. The password is sent as an MD5 hash and only when non-empty. The mobile value is the
     * trimmed country code followed by the typed number.
     */
    private void doSetUserInfo(String skipFill) {
        AddAccountsUtils.hideSoftInput(mContext, mPhoneCaptchaEdit);

        if (!mSetUserInfoPending) {

            QucRpc rpc = new QucRpc(mContext, ClientAuthKey.getInstance(),
                    mContext.getMainLooper(), mSetUserInfoListener);
            ArrayList<NameValuePair> querys = new ArrayList<NameValuePair>();

            querys.add(new BasicNameValuePair("platform", mPlatformName));
            querys.add(new BasicNameValuePair("skip_fill", skipFill));
            querys.add(new BasicNameValuePair("access_token", mAccessToken));
            querys.add(new BasicNameValuePair("openid", mOpenId));
            querys.add(new BasicNameValuePair("head_type", mHeadType));
            if (skipFill.equals("0")) {
                String phone = mPhoneText.getText().toString();
                if (!AddAccountsUtils.isPhoneNumberValid(mContext, phone, mCountryItemView.getPattern())) {
                    return;
                }
                String smsCode = mPhoneCaptchaEdit.getText().toString();
                if (!AddAccountsUtils.isSmsCodeValid(mContext, smsCode)) {
                    return;
                }
                String psw = mPswText.getText().toString();
                if (mIsShowPwdLayout && !AddAccountsUtils.isLoginPasswordValid(mContext, psw)) {
                    return;
                }

                querys.add(new BasicNameValuePair("mobile", mCountryItemView.getCountryCode().trim() + phone));
                if (!TextUtils.isEmpty(psw)) {
                    querys.add(new BasicNameValuePair("password", MD5Util.getMD5code(psw)));
                }
                querys.add(new BasicNameValuePair("smscode", smsCode));
                if (!TextUtils.isEmpty(mVt)) {
                    querys.add(new BasicNameValuePair("vt", mVt));
                }
            }

            // Set only after validation passes. It is cleared by mSetUserInfoListener or by the
            // dialog timeout.
            mSetUserInfoPending = true;
            // The loading dialog is created once and reused on later submits, keeping its timeout
            // listener.
            if (mSetUserInfoDialog == null) {
                mSetUserInfoDialog = AddAccountsUtils.showCustomDialog(mContext, "",
                        getResources().getString(R.string.qihoo_accounts_auth_loading));
                mSetUserInfoDialog.setTimeoutListener(mSetUserInfoTimeoutListener);
            }
            mSetUserInfoDialog.show();
            // The parser turns the reply into RpcAuthInfo and returns null when parsing fails;
            // mSetUserInfoListener casts the response back to RpcAuthInfo, which relies on this
            // parser.
            rpc.request("CommonAccount.oauthLogin", querys, null, null, new QucRpc.RpcParserListener() {
                @Override
                public RpcResponseInfo parser(String string) {
                    RpcAuthInfo info = new RpcAuthInfo();
                    if (info.from(string)) {
                        return info;
                    }
                    return null;
                }
            });
        }

    }

    private void handleSetUserInfoError(int code, int emode, String einfo) {
        // Shows the error toast in the category numbered 9 with the server's code, mode and
        // message.
        AddAccountsUtils.showErrorToast(mContext, 9, code, emode, einfo);
    }

    /**
     * Ties a delete button's visibility to whether its field is empty, checked after every text
     * change.
     */
    private void setCheckBtn(final EditText text, final Button btn) {
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (text.getText().toString().length() > 0) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Each flag blocks a second request of its kind while one is in flight.
     */
    private boolean mSendAgainPending;
    private boolean mCaptchaPending;
    private boolean mSetUserInfoPending;
    private AccountCustomDialog mSetUserInfoDialog;
    private AccountCustomDialog mSendAgainDialog;

    /**
     * On timeout the dialog is dismissed and the flag is cleared so the user can retry. A response
     * that arrives later is still delivered to sSendSmsCodeListener.
     */
    private final AccountCustomDialog.ITimeoutListener mSendAgainDialogTimeoutListener = new AccountCustomDialog.ITimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            mSendAgainPending = false;
        }
    };

    private final AccountCustomDialog.ITimeoutListener mSetUserInfoTimeoutListener = new AccountCustomDialog.ITimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            mSetUserInfoPending = false;
        }
    };

    private final IQucRpcListener mSetUserInfoListener = new IQucRpcListener() {
        // An empty access token in the reply means login completed: a UserTokenInfo is built from
        // the returned user info and passed to onLoginSuccess. A non-empty token instead shows the
        // password row and closes the dialog so the user can add a password and submit again.
        @Override
        public void onRpcSuccess(RpcResponseInfo rpc) {
            mSetUserInfoPending = false;
            RpcAuthInfo localInfo = (RpcAuthInfo) rpc;
            if (TextUtils.isEmpty(localInfo.getAccessToken())) {
                BaseUseInfo useInfo = localInfo.getBaseUseInfo();
                UserTokenInfo token = new UserTokenInfo();
                // Display name choice: the typed phone if any, otherwise the server nickname,
                // otherwise the username. For example, an empty phone field and an empty nickname
                // give u = username.
                String mNikeName = mPhoneText.getText().toString();
                if (TextUtils.isEmpty(mNikeName)) {
                    mNikeName = useInfo.nickname;
                }
                token.u = TextUtils.isEmpty(mNikeName) ? useInfo.username : mNikeName;
                token.qid = useInfo.qid;
                token.mUsername = useInfo.username;
                token.mLoginEmail = useInfo.loginemail;
                token.q = useInfo.q;
                token.t = useInfo.t;
                token.mPlantformName = mPlatformName;
                token.mNickname = useInfo.nickname;
                // Any non-zero headFlag counts as having an avatar.
                token.mAvatorFlag = useInfo.headFlag != 0;
                token.mAvatorUrl = useInfo.headPic;
                token.mSecPhoneZone = useInfo.secmobile.zone;
                token.mSecPhoneNumber = useInfo.secmobile.number;
                token.mSecEmail = useInfo.secemail;
                token.orgInfo = useInfo.orgInfo;
                onLoginSuccess(token);
            } else {
                mIsShowPwdLayout = true;
                showPasswdView();
                closeLoadingDialog();
            }
        }

        @Override
        public void onRpcError(int code, int emode, String einfo, RpcResponseInfo info) {
            // Clears the pending flag before closing the dialog and showing the error, so another
            // submit is allowed right away.
            mSetUserInfoPending = false;
            closeLoadingDialog();
            handleSetUserInfoError(code, emode, einfo);
        }
    };

    @SuppressWarnings("deprecation")
    private final void handleCaptchaSuccess(CaptchaData captcha) {
        mCaptcha = captcha;
        mCaptchaLayout.setVisibility(View.VISIBLE);
        byte[] captchaBytes = captcha.bytes;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length, options);
            bitmap.setDensity(240);
            mCaptchaImage.setImageBitmap(bitmap);
            mCaptchaImage.setAdjustViewBounds(true);
            mCaptchaImage.setMaxHeight(mPhoneText.getHeight());
            mCaptchaImage.setMaxWidth((int) (mPhoneText.getHeight() * 2.9));
            mCaptchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
            // ignore it
        }
    }

    private final void handleCaptchaError(int status) {
        // The status is not used; every captcha failure shows the same fixed toast.
        AddAccountsUtils.showErrorToast(mContext, 1, 10002, 201011, "");
    }

    private void doCommandSendAgain() {
        // Sends the SMS code request once the phone number passes validation with a toast. If a
        // captcha has been downloaded, its typed text must also pass validation. A non-empty sc
        // with empty captcha text is reported through handleSendAgainError with mode 20016, which
        // only shows a toast. Without a captcha, sc and uc are sent empty.
        AddAccountsUtils.hideSoftInput(mContext, mPhoneCaptchaEdit);
        if (!mSendAgainPending) {
            String phone = mPhoneText.getText().toString();
            if (AddAccountsUtils.isPhoneNumberValid(mContext, phone, mCountryItemView.getPattern())) {
                String captcha = "";
                if (mCaptcha != null) {
                    captcha = mCaptchaEdit.getText().toString();
                }
                String sc = "";
                if (mCaptcha != null) {
                    sc = mCaptcha.sc;
                }
                if (mCaptcha != null && !AddAccountsUtils.isCaptchaValid(mContext, captcha)) {
                    return;
                }
                if (!TextUtils.isEmpty(sc) && TextUtils.isEmpty(captcha)) {
                    handleSendAgainError(10002, 20016, null);
                    return;
                }
                // Set only after all checks pass. The dialog created here is closed by
                // sSendSmsCodeListener or by its timeout, either of which clears the flag.
                mSendAgainPending = true;
                mSendAgainDialog = AddAccountsUtils.showDoingDialog(mContext, 4);
                mSendAgainDialog.setTimeoutListener(mSendAgainDialogTimeoutListener);
                QucRpc mRpc = new QucRpc(mContext.getApplicationContext(),
                        ClientAuthKey.getInstance(), mContext.getMainLooper(),
                        sSendSmsCodeListener);
                ArrayList<NameValuePair> querys = new ArrayList<NameValuePair>();
                querys.add(new BasicNameValuePair("account", mCountryItemView.getCountryCode() + phone));
                querys.add(new BasicNameValuePair("condition", "0"));
                querys.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(mContext)));
                querys.add(new BasicNameValuePair("sc", sc));
                querys.add(new BasicNameValuePair("uc", captcha));
                mRpc.request("CommonAccount.sendSmsCodeNew", querys, null, null, CoreConstant.ResponseDataType.RESPONSE_STRING, "vt");
            }
        }
    }

    private final void handleSendAgainError(int code, int emode, String einfo) {
        // Mode 5010 silently fetches an image captcha. Mode 5011 fetches one and also shows the
        // error. Every other mode only shows the error.
        if (emode == 5010) {
            doCommandDownCaptcha();
        } else if (emode == 5011) {
            doCommandDownCaptcha();
            AddAccountsUtils.showErrorToast(mContext, 4, code, emode, einfo);
        } else {
            AddAccountsUtils.showErrorToast(mContext, 4, code, emode, einfo);
        }

    }

    private final void doCommandDownCaptcha() {
        // Only one captcha download runs at a time; the flag is cleared in both branches of
        // sCaptchaListener.
        if (!mCaptchaPending) {
            mCaptchaPending = true;
            Captcha ca = new Captcha(mContext.getApplicationContext(), ClientAuthKey.getInstance(),
                    mContext.getMainLooper(), sCaptchaListener);
            ca.getCaptcha();
        }
    }

    private final ICaptchaListener sCaptchaListener = new ICaptchaListener() {

        @Override
        public void onCaptchaSuccess(CaptchaData captcha) {
            // Clears the flag before handling the result, so a tap on the image during handling
            // can start a new download.
            mCaptchaPending = false;
            handleCaptchaSuccess(captcha);

        }

        @Override
        public void onCaptchaError(int errorId) {
            mCaptchaPending = false;
            handleCaptchaError(errorId);
        }
    };

    private final IQucRpcListener sSendSmsCodeListener = new IQucRpcListener() {
        @Override
        public void onRpcSuccess(RpcResponseInfo info) {
            // On success it stores the returned string as mVt for oauthLogin. It then hands the
            // SMS code field to AddAccountsUtils.getSmsContent and starts the resend timer on the
            // send button.
            mSendAgainPending = false;
            closeSendDialog();
            mVt = info.getString();
            AddAccountsUtils.getSmsContent(mContext, mPhoneCaptchaEdit);
            AddAccountsUtils.startCodeTimer(mContext, mPhoneCaptchaClickBtn);
        }

        @Override
        public void onRpcError(int code, int emode, String einfo, RpcResponseInfo info) {
            // On failure the dialog closes and the error is routed through handleSendAgainError,
            // which may trigger a captcha download.
            mSendAgainPending = false;
            closeSendDialog();
            handleSendAgainError(code, emode, einfo);
        }
    };

    private final void closeSendDialog() {
        // Closes the send-code dialog the same way closeLoadingDialog closes the oauthLogin
        // dialog.
        AddAccountsUtils.closeDialogsOnCallback(mContext, mSendAgainDialog);
    }

    private void showPasswdView() {
        // Applies mIsShowPwdLayout to the outer password layout; callers set the flag first and
        // then call this.
        if (mIsShowPwdLayout) {
            mPswLayout.setVisibility(View.VISIBLE);
        } else {
            mPswLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestory() {
        AddAccountsUtils.closeDialogsOnDestroy(mSetUserInfoDialog);
        AddAccountsUtils.closeDialogsOnDestroy(mSendAgainDialog);
        super.onDestory();
    }
}
