package com.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.login.manager.UserLoginManager;
import com.qihoo.socialize.AuthApi;
import com.qihoo.socialize.AuthListener;
import com.qihoo.socialize.SocializeException;
import com.qihoo.socialize.Weixin;
import com.qihoo.socialize.a.SocializeAddAccountActivity;
import com.qihoo.socialize.handler.QQ;
import com.qihoo.socialize.handler.Sina;
import com.qihoo.socialize.ui.CompleteUserInfoView;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.socializeui.R;

import java.util.Map;

/**
 * The social login page: WeChat, QQ and Weibo buttons. An authorization that completes goes on to
 * the page that binds a phone ("complete_user_info"), whose login is then finished by the login
 * manager, which closes this screen. Extras: "title" (shown as the title), "from".
 */
public class SocializeLoginActivity extends SocializeAddAccountActivity implements View.OnClickListener, AuthListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        findViewById(R.id.weixin_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
        findViewById(R.id.weibo_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String platform = id == R.id.weixin_login ? Weixin.NAME : id == R.id.qq_login ? QQ.NAME : Sina.NAME;
        AuthApi.get(this).authorize(this, platform, this);
    }

    @Override
    public void onComplete(String platform, int status, Map<String, String> data) {
        // WeChat hands over a code, QQ and Weibo an access token; QQ names the user openid, Weibo uid.
        String token = !TextUtils.isEmpty(data.get("access_token")) ? data.get("access_token") : data.get("code");
        String openId = !TextUtils.isEmpty(data.get("openid")) ? data.get("openid") : data.get("uid");
        showView(KEY_COMPLETE_USER_INFO, CompleteUserInfoView.generateArgs(token, openId, platform));
    }

    @Override
    public void onCancel(String platform, int status) {
        Toast.makeText(this, R.string.qihoo_accounts_plant_auth_cancel, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String platform, int status, SocializeException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleLoginSuccess(UserTokenInfo info) {
        UserLoginManager.getInstance().completeLogin(info, this, false);
    }
}
