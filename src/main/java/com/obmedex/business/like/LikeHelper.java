/*
 * Keeps a favourite (like) state for each pname, shows it through LikeAction callbacks and syncs
 * it with a server. Entities live in a map keyed by pname, and bind also keys them by view. bind
 * and register attach an activity and two callbacks, then replay the current state at once.
 * performLike toggles the state by running a like or unlike request on the task executor and
 * applies the outcome in onPostExecute. A login listener wipes all entities on every login change.
 * After a login it refetches the liked names and runs any like requested while logged out.
 */
package com.obmedex.business.like;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volleypro.toolbox.BaseJsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.component.factory.ComponentFactory;
import com.component.like.LikeService;
import com.component.login.LoginStateListener;
import com.component.login.UserLoginInfo;
import com.product.info.consts.ApiConfig;
import com.qihoo.utils.ToastUtil;
import com.qihoo.utils.net.HttpUtils;
import com.qihoo.utils.thread.AsyncTaskEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeHelper implements LikeService {
    private static final String TAG = "UesrLikeHelper";
    //    已经收藏
    public static final int STATE_LIKED = 1;
    //    取消收藏
    public static final int STATE_UNLIKED = 2;
    //    正在运行的状态
    public static final int STATE_RUNNING = 3;
    //    注册过程中
    public static final int STATE_REGISTERING = 4;
    //    空闲状态
    public static final int STATE_IDLE = 5;

    /**
     * Helper-wide flag that is REGISTERING only while bind or register replays a callback, then
     * back to IDLE; a LikeAction that calls isRegistering during that replay sees true.
     */
    private int state = STATE_IDLE;
    /**
     * bind and register push onto it, and it is cleared on login changes.
     */
    private Stack<LikeEntity> entityStack = new Stack<>();
    /**
     * One entity per pname; every action and every network result looks its entity up here.
     */
    private Map<String, LikeEntity> entitiesByName = new HashMap<>();
    /**
     * Lets bind find the entity a reused view held before; unregister drops the entries whose view
     * context is the activity being unregistered.
     */
    private Map<View, LikeEntity> entitiesByView = new HashMap<>();
    /**
     * A pname requested while logged out; after the next successful login fetch it is toggled once
     * and cleared.
     */
    private String pendingName;

    public LikeHelper() {
        // Registered for the helper's lifetime. Both online and offline changes clear all three
        // collections, so bindings made earlier must be redone.
        ComponentFactory.LoginSwitch.addLoginStateListener(new LoginStateListener() {
            @Override
            public void onLoginStateChange(boolean isOnLine, Object iUserLoginInfo) {
                Log.e(TAG, "onLoginStateChange: 登录状态回调 " + isOnLine);
                if (isOnLine) {
                    entitiesByName.clear();
                    entityStack.clear();
                    entitiesByView.clear();
                    // Liked names are fetched on the executor thread, and onPostExecute merges
                    // them into the map, so map writes stay out of doInBackground.
                    ComponentFactory.threads.taskExecutor.execute(new AsyncTaskEx<Object, Void, Object>() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return fetchLikes();
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            if (o != null) {
                                for (String name : (List<String>) o) {
                                    LikeEntity entity = entitiesByName.get(name);
                                    if (entity == null) {
                                        // An entity created here has no activity or callbacks, so
                                        // nothing is shown until a later bind or register replays
                                        // LIKED.
                                        entity = new LikeEntity(STATE_LIKED, null, name, null, null, null);
                                    }
                                    // An existing entity is forced to LIKED, even if it was
                                    // RUNNING, and no callback fires here.
                                    entity.state = STATE_LIKED;
                                    entitiesByName.put(name, entity);
                                }
                            }
                            if (pendingName != null) {
                                // A missing entity is created as UNLIKED, so performLike sends a
                                // like; a name the server already listed is LIKED and therefore
                                // gets unliked.
                                if (entitiesByName.get(pendingName) == null) {
                                    entitiesByName.put(pendingName, new LikeEntity(STATE_UNLIKED, null, pendingName, null, null, null));
                                }
                                performLike(pendingName);
                                pendingName = null;
                            }
                        }
                    }, null);
                } else {
                    entitiesByName.clear();
                    entityStack.clear();
                    entitiesByView.clear();
                }
            }

            @Override
            public void onLoginChange(UserLoginInfo userLoginInfo) {

            }
        });
    }

    @Override
    public boolean isRegistering() {
        return state == STATE_REGISTERING;
    }

    @Override
    public void bind(View view, String pname, LikeAction likeUi, LikeAction cancelUi) {
        // If this view was bound before, the old entity loses its activity and callbacks but stays
        // in the name map with its state.
        LikeEntity bindEntity = entitiesByView.get(view);
//    之前已经持有view对象，需要先释放
        if (bindEntity != null) {
            entitiesByView.remove(bindEntity);
            releaseEntity(bindEntity.pname);
        }
        LikeEntity entity = entitiesByName.get(pname);
        if (entity == null) {
            entity = new LikeEntity(STATE_UNLIKED, null, pname, null, null, null);
        }
        entity.likeUi = likeUi;
        // The view's context is cast to Activity, so a view whose context is not an Activity
        // throws ClassCastException here.
        entity.activity = (Activity) view.getContext();
        entity.cancelUi = cancelUi;
        // The replay sees REGISTERING; an entity in RUNNING state fires neither callback.
        state = STATE_REGISTERING;
        entity.performCallBack();
        state = STATE_IDLE;
        entitiesByName.put(pname, entity);
        // Binding the same pname again pushes the same entity again.
        entityStack.push(entity);
        entitiesByView.put(view, entity);
    }

    @Override
    public void register(Activity activity, String pname, LikeAction likeUi, LikeAction cancelUi) {
        // Same flow as bind without a view key; registering a pname again replaces its activity
        // and callbacks, so only the latest registrant is notified.
        LikeEntity entity = entitiesByName.get(pname);
        if (entity == null) {
            entity = new LikeEntity(STATE_UNLIKED, activity, pname, null, null, null);
        }
        entity.likeUi = likeUi;
        entity.activity = activity;
        entity.cancelUi = cancelUi;
        state = STATE_REGISTERING;
        entity.performCallBack();
        state = STATE_IDLE;
        entitiesByName.put(pname, entity);
        entityStack.push(entity);
        Log.e(TAG, "rigister: 注册喜欢动作所需跑配置 " + entity.toString());
    }

    @Override
    public void release(String pname) {
        // Keeps the entity and its state; later results still update the state but have no
        // callbacks to call.
        releaseEntity(pname);
    }

    @Override
    public void unregister(Activity activity) {
        // Entities stay in the map with their state, so a later register restores the right UI;
        // only references to this activity are cleared.
        for (Map.Entry<String, LikeEntity> entry : entitiesByName.entrySet()) {
            if (entry.getValue().activity == activity) {
                entry.getValue().activity = null;
                entry.getValue().cancelUi = null;
                entry.getValue().likeUi = null;
            }
        }
        Iterator<Map.Entry<View, LikeEntity>> iterator = entitiesByView.entrySet().iterator();
        while (iterator.hasNext()) {
            // Iterator.remove is needed because removing from the map inside the loop would throw
            // ConcurrentModificationException.
            if (iterator.next().getKey().getContext() == activity) {
                iterator.remove();
            }
        }

        Log.e(TAG, "unRegister: " + entitiesByName.toString());
    }

    @Override
    public void checkLoginAndLike(String pname) {
        // The name is stored before any check, so the like still runs after the next login even
        // when no entity or activity is found here.
        if (!ComponentFactory.LoginSwitch.isLoggedIn()) {
            pendingName = pname;
            LikeEntity entity = entitiesByName.get(pname);
            if (entity == null) {
                Log.e(TAG, "autoLikeCheckLogin: 没有找到对应的entity");
                return;
            }

            if (entity.activity == null) {
                Log.e(TAG, "autoLikeCheckLogin: panme 对应的activity为空");
                return;
            }

            ComponentFactory.LoginSwitch.showLogin(entity.activity, "选择登录方式", "pgc_detail_focus");
        } else {
            performLike(pname);
        }
    }

    private void releaseEntity(String pname) {
        LikeEntity entity = entitiesByName.get(pname);
        if (entity != null) {
            entity.activity = null;
            entity.likeUi = null;
            entity.cancelUi = null;
        }
    }

    /**
     * Toggles the entity: in LIKED it sends state 2 (unlike), otherwise state 1 (like); an unknown
     * pname is ignored.
     */
    private void performLike(String name) {
        LikeEntity entity = entitiesByName.get(name);
        if (entity == null) {
            return;
        }
        Log.e(TAG, "autoLile: 开始执行喜欢动作" + entity.toString());
        LikePolicy policy = entity.policy;
        // The default policy refuses while the entity is RUNNING, so a second toggle before the
        // response arrives is ignored.
        if (policy != null && !policy.canPerform()) {
            Log.e(TAG, "autoLile: 动作已经在执行 " + entity.toString());
            return;
        }
//        已经喜欢则取消喜欢，否则执行喜欢
        if (entity.state == STATE_LIKED) {
            unlike(name);
        } else {
            like(name);
        }
        // This is set after the request is queued. RUNNING lasts until a successful response
        // stores LIKED or UNLIKED, or a failure restores the earlier state.
        entity.state = STATE_RUNNING;
    }

    private void like(String pname) {
        sendLikeRequest(pname, STATE_LIKED);
    }

    private void unlike(String pname) {
        sendLikeRequest(pname, STATE_UNLIKED);
    }

    /**
     * state is the target value sent to the server, 1 to like and 2 to unlike. The request blocks
     * the executor thread, and onPostExecute applies the outcome afterwards.
     */
    private void sendLikeRequest(final String pname, final int state) {
        ComponentFactory.threads.taskExecutor.execute(new AsyncTaskEx<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                Log.e(TAG, "onPostExecute: 开始执行喜欢动作请求 " + pname + "  " + state);
                // pname is inserted as is; liking com.a.b sends pnames=com.a.b&state=1.
                final String body = "pnames=" + pname + "&state=" + state;
                // The outcome is taken from the value getSyncJsonResponseData returns, not from
                // these listeners.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse: " + error.getMessage());
                    }

                };
                Response.Listener listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handle(response);
                    }

                    public void handle(JSONObject response) {

                    }
                };
                BaseJsonObjectRequest request = new BaseJsonObjectRequest(Request.Method.POST, ApiConfig.getLikeUrl(), null, listener, errorListener) {
                    @Override
                    public byte[] getBody() {
                        // UTF-8 is always available in Java, so the fallback to the platform
                        // charset is not expected to run.
                        try {
                            return body.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return body.getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        // Matches the key=value&key=value body above.
                        return "application/x-www-form-urlencoded";
                    }
                };
                // Not cached, so every toggle reaches the server.
                request.setShouldCache(false);
                request.setTag(this);
                // Blocks until the response arrives; the returned value becomes o in
                // onPostExecute.
                return VolleyHttpClient.getInstance().getSyncJsonResponseData(request);
            }

            @Override
            protected void onPostExecute(Object o) {
                // A null result restores the state held before the request.
                if (o == null) {
                    restoreState(pname, state);
                    return;
                }
                JSONObject jsonObject = (JSONObject) o;
                Log.e(TAG, "onPostExecute: 喜欢动作请求返回值：" + jsonObject.toString());
                try {
                    // Success needs the error-code check to pass and errno to equal the string
                    // "0"; anything else, including a missing errno that throws JSONException,
                    // rolls the state back.
                    if (HttpUtils.toDetectErrorsCode(jsonObject) && jsonObject.getString("errno").equals("0")) {
                        LikeEntity entity = entitiesByName.get(pname);
                        // A login change may have cleared the map in the meantime; the result is
                        // then dropped.
                        if (entity == null) {
                            return;
                        }
                        entity.state = state == STATE_LIKED ? STATE_LIKED : STATE_UNLIKED;
                        // Callbacks and toasts are skipped for released entities, whose callbacks
                        // and activity are null.
                        entity.performCallBack();
                        if (state == STATE_LIKED && entity.activity != null) {
                            ToastUtil.show(entity.activity, "收藏成功", Toast.LENGTH_SHORT);
                        }
                        if (state == STATE_UNLIKED && entity.activity != null) {
                            ToastUtil.show(entity.activity, "取消收藏", Toast.LENGTH_SHORT);
                        }
                        Log.e(TAG, "onPostExecute: 喜欢动作请求成功 " + entity.toString());
                    } else {
                        restoreState(pname, state);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    restoreState(pname, state);
                }
            }
        }, null);
    }

    /**
     * Rolls back only an entity still RUNNING, to the opposite of the request: a failed like (1)
     * returns to UNLIKED (2), and a failed unlike returns to LIKED. No callback fires, so the UI
     * keeps what it showed.
     */
    private void restoreState(String pname, int requested) {
        LikeEntity entity = entitiesByName.get(pname);
        if (entity != null && entity.state == STATE_RUNNING) {
            entity.state = requested == STATE_LIKED ? STATE_UNLIKED : STATE_LIKED;
        }
    }

    /**
     * Runs on a background thread. Returns each pname that the server lists; the main thread then
     * marks them LIKED, creating entities if needed.
     */
    private List<String> fetchLikes() {
        Log.e(TAG, "fetchILikes: 开始同步用户喜欢数据");
        List<String> liked = new ArrayList<>();
        BaseJsonObjectRequest request = new BaseJsonObjectRequest(Request.Method.GET, ApiConfig.getLikesUrl(), null, null, null);
        request.setShouldCache(false);
        request.setTag(this);
        // Runs synchronously; when the response is null the returned list stays empty.
        JSONObject jsonObject = (JSONObject) VolleyHttpClient.getInstance().getSyncJsonResponseData(request);
        if (jsonObject != null) {
            JSONArray datas = jsonObject.optJSONArray("data");
            // Only the first element of each entry's items array adds a pname; an entry with empty
            // items adds nothing.
            for (int i = 0; datas != null && i < datas.length(); i++) {
                jsonObject = datas.optJSONObject(i);
                JSONArray items = jsonObject.optJSONArray("items");
                if (items.length() > 0) {
                    try {
                        jsonObject = items.getJSONObject(0);
                        String pname = jsonObject.getString("pname");
                        liked.add(pname);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "fetchILikes: 同步用户喜欢数据成功返回值：" + jsonObject);
        Log.e(TAG, "fetchILikes: 同步用户喜欢数据成功 " + liked.toString());
        return liked;
    }

    /**
     * performLike checks this gate before a toggle. Every entity built here gets
     * DefaultLikePolicy, because each construction passes a null policy.
     */
    private interface LikePolicy {
        //    动作是否可以执行
        boolean canPerform();
    }

    /**
     * Mutable per-pname record. state holds LIKED, UNLIKED or RUNNING, and release nulls the
     * activity and callbacks while the state survives.
     */
    private class LikeEntity {
        //    动作状态
        int state;
        //    pname
        String pname;
        //    持有的activity
        Activity activity;
        //    执行喜欢动作所需要的条件
        LikePolicy policy;
        //    喜欢UI动作
        LikeAction likeUi;
        //    取消喜欢UI动作
        LikeAction cancelUi;

        public LikeEntity(int state, Activity activity, String pname, LikePolicy policy, LikeAction likeUi, LikeAction cancelUi) {
            this.state = state;
            this.pname = pname;
            this.activity = activity;
            this.policy = policy == null ? new DefaultLikePolicy(this) : policy;
            this.likeUi = likeUi;
            this.cancelUi = cancelUi;
        }

        /**
         * Calls likeUi for LIKED and cancelUi for UNLIKED, each with the pname; RUNNING or any
         * other state calls neither.
         */
        public void performCallBack() {
            Log.e(TAG, "performCallBack: " + state);
            if (state == STATE_LIKED) {
                if (likeUi != null) {
                    Log.e(TAG, "performCallBack: 执行喜欢ui动作");
                    likeUi.likeAction(pname);
                }

            } else if (state == STATE_UNLIKED) {
                if (cancelUi != null) {
                    Log.e(TAG, "performCallBack: 执行取消喜欢ui动作");
                    cancelUi.likeAction(pname);
                }
            }
        }

        @Override
        public String toString() {
            return "Entity{" +
                    "state=" + state +
                    ", pname='" + pname + '\'' +
                    ", performPolicy=" + policy +
                    ", likeUi=" + likeUi +
                    ", cancelLikeUi=" + cancelUi +
                    ", Activity=" + activity +
                    '}';
        }
    }

    /**
     * Holds its owning entity and reads that entity's current state on each check.
     */
    private class DefaultLikePolicy implements LikePolicy {
        private LikeEntity entity;

        public DefaultLikePolicy(LikeEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean canPerform() {
            return entity != null && entity.state != STATE_RUNNING;
        }
    }
}
