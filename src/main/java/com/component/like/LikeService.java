package com.component.like;

import android.app.Activity;
import android.view.View;

/**
 * Like / unlike of an app by package name, with UI callbacks per package.
 */
public interface LikeService {

    /** A UI change for one package, called when it becomes liked or unliked. */
    interface LikeAction {
        void likeAction(String pname);
    }

    boolean isRegistering();

    void bind(View view, String pname, LikeAction likeUi, LikeAction cancelUi);

    void register(Activity activity, String pname, LikeAction likeUi, LikeAction cancelUi);

    void release(String pname);

    void unregister(Activity activity);

    void checkLoginAndLike(String pname);
}
