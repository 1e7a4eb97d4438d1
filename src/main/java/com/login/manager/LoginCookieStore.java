/*
 * Keeps login cookies in the persistent store used for HTTP requests, for a single domain or for
 * every domain in an array. Additions wrap the values in a LoginCookie. Removals run the domain
 * through LoginCookie.normalizeDomain and then delete by name.
 */
package com.login.manager;

import android.content.Context;

import com.android.volleypro.toolbox.PersistentCookieStore;

public class LoginCookieStore extends PersistentCookieStore {

    public LoginCookieStore(Context context) {
        super(context);
    }

    public void addLoginCookie(String name,String value, String domain,String path){
        addCookie(new LoginCookie(name,value,domain,path,false));
    }

    public void removeCookie(String name,String domain){
        deleteCookie(name,LoginCookie.normalizeDomain(domain));
    }

    /**
     * Each cookie added here uses path "/". An empty array adds nothing.
     */
    public void addCookies(String name, String value, String[] domains) {
        for(int i = 0; i < domains.length; i++) {
            addLoginCookie(name, value, domains[i], "/");
        }
    }

    public void removeCookies(String name,String[] domains) {
        for(int i = 0; i < domains.length; i++) {
            removeCookie(name, domains[i]);
        }
    }

}
