package com.qihoo.socialize.a;

/**
 * 授权等待弹出框是否显示的监听。
 */

public interface IShowDialogListener {
    /**
     * 是否显示腾讯等待登陆框
     *
     * @return 是否显示
     */
    public boolean showQqAuthWatingDialog();

    /**
     * 是否显示新浪等待登陆框
     *
     * @return 是否显示
     */
    public boolean showSinaAuthWatingDialog();

    /**
     * 是否显示微信等待登陆框
     *
     * @return 是否显示
     */
    public boolean showWeixinAuthWatingDialog();
}
