package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ui.a.AddAccountActivity;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.model.Country;

/**
 * Stand-in for the account SDK's first account page (the account SDK is not available): a
 * phone number, then the SMS-code login page or the find-password page for it.
 */
public class SmsVerifySendCodeView extends BaseUsercenterLayout implements View.OnClickListener {

    private EditText mPhone;

    public SmsVerifySendCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(R.string.qihoo_accounts_sms_verify_send_code);
        mPhone = (EditText) findViewById(R.id.sms_verify_send_phone);
        findViewById(R.id.sms_verify_send_click).setOnClickListener(this);
        findViewById(R.id.sms_verify_send_findpwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Country country = AddAccountsUtils.getSharedprefrencesCountry(getContext());
        String phone = mPhone.getText().toString().trim();
        if (!AddAccountsUtils.isPhoneNumberValid(getContext(), phone, country.getPattern())) {
            return;
        }
        if (v.getId() == R.id.sms_verify_send_click) {
            showView(AddAccountActivity.KEY_SMS_VERIFY_LOGIN,
                    SmsVerifyLoginView.generateArgs(country.getCountryCode(), phone, false, phone, null));
        } else {
            showView(AddAccountActivity.KEY_FINDPWD_BY_MOBILE,
                    FindPwdByMobileCaptchaView.generateArgs(country.getCountryCode(), phone, false, phone));
        }
    }
}
