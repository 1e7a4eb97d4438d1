package com.qihoo360.accounts.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account server, which can't be had: it runs in the app's process and does
 * the work the account SDK stand-ins ask of it. It keeps accounts by phone number ("+86" when
 * the name has no zone) and by third-party id (a WeChat code is exchanged for its user's open
 * id), issues SMS codes (read back with {@link #lastSmsCode}, the phone's inbox) and captchas,
 * and Q/T session tokens. Replies are JSON objects with "errno" (0 = success) and
 * "errmsg"; cookies it sets (Q, T) come back beside the body. Its data lives as long as the process.
 */
public final class AccountServer {

    public static final int ERRNO_BAD_PARAMS = 1100;
    public static final int ERRNO_UNKNOWN_METHOD = 1002;
    public static final int ERRNO_ACCOUNT_EXISTS = 1037;
    public static final int ERRNO_ACCOUNT_NOT_FOUND = 1351;
    public static final int ERRNO_WRONG_SMS_CODE = 1106;
    public static final int ERRNO_WRONG_PASSWORD = 1105;
    public static final int ERRNO_INVALID_QT = 5001;
    public static final int ERRNO_NEED_CAPTCHA = 5010;
    public static final int ERRNO_WRONG_CAPTCHA = 5011;

    /** Country calling codes an account name may start with, longest first. */
    private static final String[] ZONES = {"+852", "+853", "+886", "+86"};

    /** Codes sent to one account before a captcha is asked for. */
    private static final int FREE_SMS_SENDS = 3;
    /** Wrong SMS codes at login before a captcha is asked for. */
    private static final int FREE_LOGIN_FAILURES = 3;

    /** A server reply: the JSON body and the cookies it sets. */
    public static final class Reply {
        public final JSONObject body;
        public final Map<String, String> cookies = new HashMap<String, String>();

        Reply(JSONObject body) {
            this.body = body;
        }
    }

    private static final class Account {
        String qid;
        String username;
        String nickname;
        String zone = "";
        String number = "";
        String passwordMd5 = "";
    }

    private static final class Session {
        final String qid;
        final String t;

        Session(String qid, String t) {
            this.qid = qid;
            this.t = t;
        }
    }

    private static final AccountServer INSTANCE = new AccountServer();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byPhone = new HashMap<String, Account>();
    private final Map<String, Account> byThirdParty = new HashMap<String, Account>();
    private final Map<String, Account> byQid = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Integer> smsSends = new HashMap<String, Integer>();
    private final Map<String, Integer> loginFailures = new HashMap<String, Integer>();
    private final Map<String, String> vts = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private int nextQid = 100001;

    private AccountServer() {
    }

    public static AccountServer get() {
        return INSTANCE;
    }

    /** The last SMS code sent to this account ("+86" + number), or null: what the phone received. */
    public synchronized String lastSmsCode(String account) {
        return smsCodes.get(account);
    }

    /**
     * The user of a valid Q/T session ({"qid", "nickname", "username"}), or null: how the app's
     * other servers tell who is logged in.
     */
    public synchronized JSONObject profile(String q, String t) {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("Q", q);
        cookies.put("T", t);
        Account a = sessionAccount(cookies);
        if (a == null) {
            return null;
        }
        try {
            return new JSONObject().put("qid", a.qid).put("nickname", a.nickname).put("username", a.username);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Handles one request of the account SDK. */
    public synchronized Reply call(String method, Map<String, String> params, Map<String, String> cookies) {
        try {
            if ("CommonAccount.checkAccountExist".equals(method)) {
                return new Reply(byPhone.containsKey(account(params, "account"))
                        ? error(ERRNO_ACCOUNT_EXISTS, "帐号已存在") : ok());
            } else if ("CommonAccount.sendSmsCodeNew".equals(method)) {
                return sendSmsCode(account(params, "account"), p(params, "sc"), p(params, "uc"), false);
            } else if ("CommonAccount.sendSmsCode".equals(method)) {
                return sendSmsCode(account(params, "account"), "", "", true);
            } else if ("sendSmsLoginCode".equals(method)) {
                return sendSmsCode(account(params, "account"), "", "", false);
            } else if ("loginBySmsCode".equals(method)) {
                return loginBySmsCode(params);
            } else if ("CommonAccount.findAccountPwd".equals(method)) {
                return findAccountPwd(params);
            } else if ("CommonAccount.oauthLogin".equals(method)) {
                return oauthLogin(params);
            } else if ("CommonAccount.getSecurityInfo".equals(method)) {
                Account a = sessionAccount(cookies);
                if (a == null || !a.qid.equals(p(params, "qid"))) {
                    return new Reply(error(ERRNO_INVALID_QT, "Q/T 无效"));
                }
                return new Reply(ok().put("secmobile", a.number));
            } else if ("UserIntf.modifyNickName".equals(method)) {
                Account a = sessionAccount(cookies);
                if (a == null) {
                    return new Reply(error(ERRNO_INVALID_QT, "Q/T 无效"));
                }
                a.nickname = p(params, "nickname");
                return new Reply(ok());
            } else if ("refreshUser".equals(method)) {
                Account a = sessionAccount(cookies);
                if (a == null) {
                    return new Reply(error(ERRNO_INVALID_QT, "Q/T 无效"));
                }
                sessions.remove(cookies.get("Q"));
                return reply(ok(), "user", a);
            } else if ("getCaptcha".equals(method)) {
                String sc = token(8);
                String text = String.valueOf(1000 + random.nextInt(9000));
                captchas.put(sc, text);
                return new Reply(ok().put("sc", sc).put("image", Base64.encodeToString(captchaImage(text), Base64.NO_WRAP)));
            }
            return new Reply(error(ERRNO_UNKNOWN_METHOD, "unknown method " + method));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply sendSmsCode(String account, String sc, String captcha, boolean mustExist) throws JSONException {
        if (account.length() == 0) {
            return new Reply(error(ERRNO_BAD_PARAMS, "帐号为空"));
        }
        if (mustExist && !byPhone.containsKey(account)) {
            return new Reply(error(ERRNO_ACCOUNT_NOT_FOUND, "帐号不存在"));
        }
        int sends = smsSends.containsKey(account) ? smsSends.get(account) : 0;
        if (sc.length() > 0) {
            if (!captcha.equals(captchas.remove(sc))) {
                return new Reply(error(ERRNO_WRONG_CAPTCHA, "验证码错误"));
            }
            sends = 0;
        } else if (sends >= FREE_SMS_SENDS) {
            return new Reply(error(ERRNO_NEED_CAPTCHA, "需要验证码"));
        }
        smsSends.put(account, sends + 1);
        smsCodes.put(account, String.valueOf(100000 + random.nextInt(900000)));
        String vt = token(8);
        vts.put(vt, account);
        return new Reply(ok().put("vt", vt));
    }

    /** True and the code used up when it is the one sent to the account. */
    private boolean takeSmsCode(String account, String code) {
        return smsCodeMatches(account, code) && smsCodes.remove(account) != null;
    }

    private Reply loginBySmsCode(Map<String, String> params) throws JSONException {
        String account = account(params, "account");
        String sc = p(params, "sc");
        int failures = loginFailures.containsKey(account) ? loginFailures.get(account) : 0;
        if (sc.length() > 0) {
            if (!p(params, "captcha").equals(captchas.remove(sc))) {
                return new Reply(error(ERRNO_WRONG_CAPTCHA, "验证码错误"));
            }
        } else if (failures >= FREE_LOGIN_FAILURES) {
            return new Reply(error(ERRNO_NEED_CAPTCHA, "需要验证码"));
        }
        if (!takeSmsCode(account, p(params, "smscode"))) {
            loginFailures.put(account, failures + 1);
            return new Reply(error(ERRNO_WRONG_SMS_CODE, "短信验证码错误"));
        }
        loginFailures.remove(account);
        Account a = byPhone.get(account);
        if (a == null) {
            a = newAccount(account);
        }
        return reply(ok(), "user", a);
    }

    private Reply findAccountPwd(Map<String, String> params) throws JSONException {
        String account = account(params, "account");
        Account a = byPhone.get(account);
        if (a == null) {
            return new Reply(error(ERRNO_ACCOUNT_NOT_FOUND, "帐号不存在"));
        }
        if (!takeSmsCode(account, p(params, "smscode"))) {
            return new Reply(error(ERRNO_WRONG_SMS_CODE, "短信验证码错误"));
        }
        a.passwordMd5 = p(params, "newpwd");
        if (!"1".equals(p(params, "autoLogin"))) {
            return new Reply(ok());
        }
        return reply(ok(), "user", a);
    }

    private Reply oauthLogin(Map<String, String> params) throws JSONException {
        String platform = p(params, "platform");
        String accessToken = p(params, "access_token");
        if (platform.length() == 0 || accessToken.length() == 0) {
            return new Reply(error(ERRNO_BAD_PARAMS, "授权无效"));
        }
        String openId = "weixin".equals(platform) ? WXAPIFactory.openIdOf(accessToken) : p(params, "openid");
        if (openId == null) {
            return new Reply(error(ERRNO_BAD_PARAMS, "授权无效"));
        }
        String key = platform + ":" + (openId.length() > 0 ? openId : accessToken);
        Account a = byThirdParty.get(key);
        if ("0".equals(p(params, "skip_fill"))) {
            String mobile = account(params, "mobile");
            String vt = p(params, "vt");
            if (vt.length() > 0 && !mobile.equals(vts.get(vt))) {
                return new Reply(error(ERRNO_BAD_PARAMS, "vt 无效"));
            }
            if (!smsCodeMatches(mobile, p(params, "smscode"))) {
                return new Reply(error(ERRNO_WRONG_SMS_CODE, "短信验证码错误"));
            }
            Account owner = byPhone.get(mobile);
            String password = p(params, "password");
            if (owner != null) {
                if (password.length() == 0) {
                    // the phone has an account: its password is needed to bind it
                    return new Reply(ok().put("access_token", accessToken));
                }
                if (!password.equals(owner.passwordMd5)) {
                    return new Reply(error(ERRNO_WRONG_PASSWORD, "密码错误"));
                }
                a = owner;
            } else {
                if (a == null) {
                    a = newAccount("");
                    a.passwordMd5 = password;
                }
                bindPhone(a, mobile);
            }
            smsCodes.remove(mobile);
        } else if (a == null) {
            a = newAccount("");
        }
        byThirdParty.put(key, a);
        return reply(ok().put("access_token", ""), "user", a);
    }

    private boolean smsCodeMatches(String account, String code) {
        return code.length() > 0 && code.equals(smsCodes.get(account));
    }

    private Account newAccount(String phone) {
        Account a = new Account();
        a.qid = String.valueOf(nextQid++);
        a.username = "u" + a.qid;
        a.nickname = a.username;
        bindPhone(a, phone);
        byQid.put(a.qid, a);
        return a;
    }

    /** Gives the account this phone (none when empty) in place of the one it had. */
    private void bindPhone(Account a, String phone) {
        if (phone.length() > 0) {
            byPhone.remove(a.zone + a.number);
            a.zone = "";
            for (String zone : ZONES) {
                if (phone.startsWith(zone)) {
                    a.zone = zone;
                    break;
                }
            }
            a.number = phone.substring(a.zone.length());
            byPhone.put(phone, a);
        }
    }

    private Account sessionAccount(Map<String, String> cookies) {
        if (cookies == null) {
            return null;
        }
        Session s = sessions.get(cookies.get("Q"));
        if (s == null || !s.t.equals(cookies.get("T"))) {
            return null;
        }
        return byQid.get(s.qid);
    }

    /** Starts a session for the account and adds its user object (with q, t) and cookies. */
    private Reply reply(JSONObject body, String key, Account a) throws JSONException {
        String q = token(16);
        String t = token(16);
        sessions.put(q, new Session(a.qid, t));
        JSONObject user = new JSONObject();
        user.put("qid", a.qid).put("username", a.username).put("nickname", a.nickname)
                .put("loginemail", "").put("secemail", "").put("head_flag", 0).put("head_pic", "")
                .put("q", q).put("t", t)
                .put("secmobile", new JSONObject().put("zone", a.zone).put("number", a.number));
        body.put(key, user);
        Reply reply = new Reply(body);
        reply.cookies.put("Q", q);
        reply.cookies.put("T", t);
        return reply;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static byte[] captchaImage(String text) {
        Bitmap bitmap = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(22);
        canvas.drawText(text, 10, 24, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String p(Map<String, String> params, String key) {
        String v = params == null ? null : params.get(key);
        return v == null ? "" : v;
    }

    /** An account name; one without a "+" zone is in the default zone "+86". */
    private static String account(Map<String, String> params, String key) {
        String v = p(params, key);
        return v.length() == 0 || v.startsWith("+") ? v : "+86" + v;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errno", 0).put("errmsg", "");
    }

    private static JSONObject error(int errno, String msg) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", msg);
    }
}
