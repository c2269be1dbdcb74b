/*
 * Starts an Alipay account authorization from an Android Activity and reports the outcome either
 * to a Java AuthCallback or, by running JavaScript, to the page hosted in a WebView. Both entry
 * paths check their input, run AuthTask.authV2 on a new thread, and post the returned map to the
 * main looper. There the resultStatus becomes either a success with a parsed auth_code or an error
 * message. The event path builds a self-invoking script and evaluates it in a WebView found in the
 * Activity's view tree. Values set through setConfig are shared static state read by
 * authLoginWithConfig, which assembles an authInfo string and hands it to authLogin.
 */
package com.evtelin.android.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.AuthTask;

import java.util.Map;

/**
 * 支付宝授权登录模块
 * 用于uni-app客户端调用支付宝授权登录
 */
public class AlipayAuthModule {
    private static final String TAG = "AlipayAuthModule";
    
    // 支付宝配置（通过 setConfig 设置）
    private static String ALIPAY_APP_ID = "";
    /**
     * Together with the app ID above, these are read only by authLoginWithConfig. An empty or null
     * value in either makes that method report an error instead of authorizing.
     */
    private static String ALIPAY_PID = "";
    
    /**
     * 设置支付宝配置
     * @param appId 支付宝应用ID
     * @param pid 签约支付宝账号或商户编号
     */
    public static void setConfig(String appId, String pid) {
        // There is no validation: null or empty values are stored as given and replace any earlier
        // configuration for all later calls.
        ALIPAY_APP_ID = appId;
        ALIPAY_PID = pid;
        Log.d(TAG, "支付宝配置已更新: appId=" + appId + ", pid=" + pid);
    }
    
    /**
     * Results from authLogin arrive on the main thread after the background call. Validation
     * errors are delivered synchronously on the caller's thread, before any thread starts.
     */
    public interface AuthCallback {
        /**
         * authCode is the value parsed from the auth_code parameter; resultInfo is the full raw
         * result string it was parsed from.
         */
        void onSuccess(String authCode, String resultInfo);
        void onError(String error);
    }
    
    /**
     * 调用支付宝授权登录
     * 注意：authInfo 必须是从服务器获取的已签名信息，客户端不应构造或签名
     * @param context Activity 上下文（必须是Activity的实例）
     * @param authInfo 授权信息，必须是从服务器获取的完整签名authInfo
     * @param callback 授权回调
     */
    public static void authLogin(Context context, String authInfo, AuthCallback callback) {
        // 确保context是Activity实例
        if (context == null || !(context instanceof Activity)) {
            // A null callback is tolerated on every path of authLogin; errors are then dropped
            // without notice.
            if (callback != null) {
                callback.onError("Context无效，需要Activity实例");
            }
            return;
        }
        
        // 检查 authInfo 是否为空
        if (TextUtils.isEmpty(authInfo)) {
            if (callback != null) {
                callback.onError("授权信息为空，请从服务器获取authInfo");
            }
            return;
        }
        
        // The instanceof check above guarantees this cast. The lambda below captures the Activity,
        // so it stays referenced until the worker thread finishes.
        Activity activity = (Activity) context;
        
        // 在后台线程执行支付宝授权
        new Thread(() -> {
            try {
                Log.d(TAG, "开始支付宝授权，authInfo: " + authInfo);
                
                // 调用支付宝授权
                AuthTask authTask = new AuthTask(activity);
                // authV2 returns its result map synchronously. The call therefore sits on this
                // worker thread, and the map goes back to the main thread through a Handler on the
                // main looper. The true argument is passed to the SDK unchanged.
                Map<String, String> result = authTask.authV2(authInfo, true);
                
                // 回到主线程处理结果
                new Handler(Looper.getMainLooper()).post(() -> {
                    // handleAuthResult does its own null check on callback, so this post happens
                    // even when callback is null.
                    handleAuthResult(result, callback);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "支付宝授权失败", e);
                if (callback != null) {
                    // Exceptions from AuthTask or authV2 become an onError on the main thread. A
                    // null exception message appears as the text null.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        callback.onError("授权失败: " + e.getMessage());
                    });
                }
            }
        }).start();
    }
    
    /**
     * 调用支付宝授权登录（事件回调方式）
     * 注意：authInfo 必须是从服务器获取的已签名信息，客户端不应构造或签名
     * @param context Activity 上下文（必须是Activity的实例）
     * @param authInfo 授权信息，必须是从服务器获取的完整签名authInfo
     * @param eventName 事件名称（用于回调）
     */
    public static void authLoginWithEvent(Context context, String authInfo, String eventName) {
        Log.d(TAG, "authLoginWithEvent 被调用");
        Log.d(TAG, "context: " + (context != null ? context.getClass().getName() : "null"));
        Log.d(TAG, "authInfo length: " + (authInfo != null ? authInfo.length() : 0));
        Log.d(TAG, "eventName: " + eventName);
        
        // A null or empty event name falls back to alipayAuthResult before validation, so even the
        // early error events have a name to dispatch to.
        if (TextUtils.isEmpty(eventName)) {
            Log.d(TAG, "使用默认事件名称: alipayAuthResult");
            eventName = "alipayAuthResult";
        }
        
        // 确保context是Activity实例
        if (context == null || !(context instanceof Activity)) {
            // With a null context, callJavaScript fails its own Activity check and only logs, so
            // the page receives no event in that case.
            Log.e(TAG, "Context无效");
            callJavaScript(context, eventName, false, null, "Context无效，需要Activity实例");
            return;
        }
        
        // 检查 authInfo 是否为空
        if (TextUtils.isEmpty(authInfo)) {
            Log.e(TAG, "授权信息为空");
            // This error event is built on the caller's thread; callJavaScript then hands the
            // script to the UI thread itself.
            callJavaScript(context, eventName, false, null, "授权信息为空，请从服务器获取authInfo");
            return;
        }
        
        // A separate final copy is needed because eventName was reassigned above, and lambdas may
        // capture only effectively final locals.
        final String callbackEventName = eventName;
        Activity activity = (Activity) context;
        
        Log.d(TAG, "准备在后台线程执行授权");
        // 在后台线程执行支付宝授权
        new Thread(() -> {
            try {
                Log.d(TAG, "后台线程：开始支付宝授权");
                Log.d(TAG, "后台线程：authInfo: " + authInfo);
                AuthTask authTask = new AuthTask(activity);
                Log.d(TAG, "后台线程：AuthTask 创建成功");
                
                Log.d(TAG, "后台线程：准备调用 authV2");
                // 调用支付宝授权
                Map<String, String> result = authTask.authV2(authInfo, true);
                Log.d(TAG, "后台线程：authV2 调用完成，result: " + (result != null ? result.toString() : "null"));
                
                // 回到主线程处理结果
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "主线程：准备处理授权结果");
                    // The status mapping here mirrors handleAuthResult, but every outcome becomes
                    // a JavaScript event instead of a callback.
                    handleAuthResultWithEvent(activity, callbackEventName, result);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "支付宝授权失败", e);
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // There is no callback to null-check here, so a thrown exception always
                    // produces an error event.
                    callJavaScript(activity, callbackEventName, false, null, "授权失败: " + e.getMessage());
                });
            }
        }).start();
        
        // This runs as soon as the thread starts. Reaching it does not mean authorization has
        // finished.
        Log.d(TAG, "authLoginWithEvent 方法执行完成，已启动后台线程");
    }
    
    /**
     * 处理授权结果（事件回调方式）
     */
    private static void handleAuthResultWithEvent(Activity activity, String eventName, Map<String, String> result) {
        try {
            // A null or empty map from the SDK is reported as an empty result and is never parsed.
            if (result == null || result.isEmpty()) {
                callJavaScript(activity, eventName, false, null, "授权结果为空");
                return;
            }
            
            String resultStatus = result.get("resultStatus");
            String resultInfo = result.get("result");
            
            Log.d(TAG, "授权结果状态: " + resultStatus);
            Log.d(TAG, "授权结果信息: " + resultInfo);
            
            // Only 9000 counts as success, and only when an auth_code can be parsed. For example,
            // 9000 with result=success&auth_code=A1 sends success with authCode A1. 9000 without
            // an auth_code parameter still sends an error event.
            if ("9000".equals(resultStatus)) {
                // 授权成功
                String authCode = parseAuthCode(resultInfo);
                if (!TextUtils.isEmpty(authCode)) {
                    // On success the raw result string is passed in the errorMsg slot, so the
                    // JavaScript event carries it as errorMsg next to authCode.
                    callJavaScript(activity, eventName, true, authCode, resultInfo);
                } else {
                    callJavaScript(activity, eventName, false, null, "未获取到授权码");
                }
            } else if ("8000".equals(resultStatus)) {
                callJavaScript(activity, eventName, false, null, "授权处理中，请稍候");
            } else if ("4000".equals(resultStatus)) {
                callJavaScript(activity, eventName, false, null, "授权失败");
            } else if ("5000".equals(resultStatus)) {
                callJavaScript(activity, eventName, false, null, "重复请求");
            } else if ("6001".equals(resultStatus)) {
                callJavaScript(activity, eventName, false, null, "用户取消授权");
            } else if ("6002".equals(resultStatus)) {
                callJavaScript(activity, eventName, false, null, "网络连接出错");
            } else {
                // Any other status ends here, including a missing one. A null resultStatus gives
                // the message with null appended.
                callJavaScript(activity, eventName, false, null, "授权失败: " + resultStatus);
            }
        } catch (Exception e) {
            Log.e(TAG, "处理授权结果异常", e);
            callJavaScript(activity, eventName, false, null, "处理授权结果失败: " + e.getMessage());
        }
    }
    
    /**
     * 调用JavaScript回调
     */
    private static void callJavaScript(Context context, String eventName, boolean success, String authCode, String errorMsg) {
        Log.d(TAG, "callJavaScript 被调用");
        Log.d(TAG, "eventName: " + eventName);
        Log.d(TAG, "success: " + success);
        // At most the first 20 characters are logged, followed by '...'. A 12-character code is
        // logged whole with '...' appended.
        Log.d(TAG, "authCode: " + (authCode != null ? authCode.substring(0, Math.min(20, authCode.length())) + "..." : "null"));
        Log.d(TAG, "errorMsg: " + errorMsg);
        
        try {
            // 查找WebView并执行JavaScript
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                
                // 事件名称嵌入到JS字符串中，需要转义
                String safeEventName = escapeJavaScript(eventName);
                
                // 构建JavaScript代码
                StringBuilder jsCode = new StringBuilder();
                // The script is assembled with no line breaks, as one self-invoking function. Its
                // try/catch logs any error thrown by the page-side handler to the console.
                jsCode.append("(function(){");
                jsCode.append("  try {");
                jsCode.append("    var event = {");
                jsCode.append("      success: ").append(success ? "true" : "false");
                // authCode is added only for a success with a non-empty code; errorMsg is added
                // whenever it is non-empty. For example, success true, code A1 and message m give
                // {success: true, authCode: 'A1', errorMsg: 'm'}.
                if (success && !TextUtils.isEmpty(authCode)) {
                    jsCode.append(",");
                    jsCode.append("      authCode: '").append(escapeJavaScript(authCode)).append("'");
                }
                if (!TextUtils.isEmpty(errorMsg)) {
                    jsCode.append(",");
                    jsCode.append("      errorMsg: '").append(escapeJavaScript(errorMsg)).append("'");
                }
                jsCode.append("    };");
                jsCode.append("    console.log('AlipayAuth callback called, eventName:', '").append(safeEventName).append("', 'event:', event);");
                // The event is dispatched in this order: a truthy window property named after the
                // event is called with the event; otherwise uni.$emit broadcasts it under that
                // name; if neither exists, the event is only logged as a warning.
                jsCode.append("    if (typeof window !== 'undefined' && window['").append(safeEventName).append("']) {");
                jsCode.append("      console.log('Calling window callback:', '").append(safeEventName).append("');");
                jsCode.append("      window['").append(safeEventName).append("'](event);");
                jsCode.append("    } else if (typeof uni !== 'undefined' && uni.$emit) {");
                jsCode.append("      console.log('Using uni.$emit:', '").append(safeEventName).append("');");
                jsCode.append("      uni.$emit('").append(safeEventName).append("', event);");
                jsCode.append("    } else {");
                jsCode.append("      console.warn('AlipayAuthEvent: No callback found for ', '").append(safeEventName).append("');");
                jsCode.append("      console.log('AlipayAuthEvent: ', event);");
                jsCode.append("    }");
                jsCode.append("  } catch(e) {");
                jsCode.append("    console.error('AlipayAuth callback error: ', e);");
                jsCode.append("  }");
                jsCode.append("})();");
                
                String jsCodeStr = jsCode.toString();
                Log.d(TAG, "生成的JavaScript代码: " + jsCodeStr);
                
                // 执行JavaScript
                activity.runOnUiThread(() -> {
                    try {
                        Log.d(TAG, "主线程：准备查找WebView");
                        
                        // 检查 DCloud 的 WeexWebView 类是否存在
                        try {
                            // This lookup only logs whether the class is present; the search below
                            // runs either way.
                            Class.forName("io.dcloud.feature.weex.webview.WeexWebView");
                            Log.d(TAG, "找到 WeexWebView 类");
                        } catch (ClassNotFoundException e) {
                            Log.d(TAG, "未找到 WeexWebView 类，尝试其他方法");
                        }
                        
                        // 首先尝试通过遍历视图树查找
                        WebView webView = findWebView(activity);
                        
                        if (webView != null) {
                            Log.d(TAG, "找到WebView，准备执行JavaScript");
                            // The completion callback only logs. The log on the next line runs
                            // right after the call is issued, not after the script completes.
                            webView.evaluateJavascript(jsCodeStr, result -> {
                                Log.d(TAG, "JavaScript执行完成，返回值: " + result);
                            });
                            Log.d(TAG, "JavaScript执行成功: " + eventName);
                        } else {
                            // If the first search finds nothing, two more searches follow, in
                            // order: a WebView that will run a wrapper script going through
                            // plus.webview, and then a direct search of the decor view for the
                            // plain script.
                            Log.w(TAG, "未找到WebView，尝试使用 plus.webview API");
                            
                            // 如果找不到 WebView，尝试使用 plus.webview API 来执行 JavaScript
                            String plusJsCode = "try { " +
                                "if(typeof plus !== 'undefined' && plus.webview) { " +
                                "var wv = plus.webview.currentWebview(); " +
                                "if(wv && wv.evalJS) { " +
                                "wv.evalJS('" + jsCodeStr.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'); " +
                                "console.log('AlipayAuth: JavaScript executed via plus.webview'); " +
                                "} else { " +
                                "console.error('AlipayAuth: plus.webview.currentWebview() or evalJS not available'); " +
                                "} " +
                                "} else { " +
                                "console.error('AlipayAuth: plus or plus.webview not available'); " +
                                "} " +
                                "} catch(e) { " +
                                "console.error('AlipayAuth: Error executing via plus.webview:', e); " +
                                "}";
                            
                            // plusJsCode puts the whole event script inside a single-quoted string
                            // passed to evalJS. Backslashes are escaped first so the backslashes
                            // added for quotes and line breaks are not doubled. For example, the
                            // fragment it\'s becomes it\\\'s.
                            try {
                                // 尝试通过反射获取 WebView 并执行 JavaScript
                                WebView plusWebView = findWebViewByReflection(activity);
                                // The wrapper runs only if this search returns a WebView. Inside
                                // the page it does anything only when
                                // plus.webview.currentWebview() exposes evalJS.
                                if (plusWebView != null) {
                                    Log.d(TAG, "通过反射找到WebView，执行 plus.webview 代码");
                                    plusWebView.evaluateJavascript(plusJsCode, null);
                                } else {
                                    // 如果反射也失败，尝试直接执行原始代码（可能已经在 WebView 上下文中）
                                    Log.w(TAG, "所有方法都失败，尝试直接执行原始代码");
                                    // The last attempt searches the decor view directly and, if it
                                    // finds a WebView, runs the plain script without the plus
                                    // wrapper.
                                    WebView rootWebView = findWebViewInView(activity.getWindow().getDecorView());
                                    if (rootWebView != null) {
                                        rootWebView.evaluateJavascript(jsCodeStr, null);
                                    } else {
                                        // Reaching this branch means the event is only logged:
                                        // nothing retries, and no error reaches the code that
                                        // started authorization.
                                        Log.e(TAG, "完全无法找到WebView，JavaScript无法执行");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "备用方案执行失败", e);
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions inside the runnable are caught and logged here, so they do
                        // not propagate out of the UI-thread task.
                        Log.e(TAG, "执行JavaScript失败", e);
                        e.printStackTrace();
                    }
                });
            } else {
                Log.e(TAG, "Context不是Activity，无法获取WebView");
            }
        } catch (Exception e) {
            // This catch covers only building the script and posting the runnable; failures during
            // the later UI-thread work are handled inside the runnable.
            Log.e(TAG, "构建JavaScript代码失败", e);
            e.printStackTrace();
        }
    }
    
    /**
     * 转义JavaScript字符串
     */
    private static String escapeJavaScript(String str) {
        // A null input becomes an empty string.
        if (str == null) return "";
        // Backslash is replaced first; a later replacement would double the backslashes added for
        // quotes and control characters. For example, a'b\c becomes a\'b\\c.
        return str.replace("\\", "\\\\")
                  .replace("'", "\\'")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
    
    /**
     * 查找WebView
     */
    private static WebView findWebView(Activity activity) {
        // Any exception during the lookup is logged and turned into null, which callJavaScript
        // treats as no WebView found.
        try {
            // 方法1: 从 Activity 的根视图开始查找
            View rootView = activity.getWindow().getDecorView().getRootView();
            return findWebViewInView(rootView);
        } catch (Exception e) {
            Log.e(TAG, "查找WebView失败", e);
            return null;
        }
    }
    
    /**
     * 在视图树中查找 WebView
     */
    private static WebView findWebViewInView(View view) {
        // A null view fails both instanceof checks and returns null. Children are searched by
        // index, depth-first. If index 0 is a FrameLayout holding a WebView and index 1 is a
        // WebView, the nested one under index 0 is returned.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = findWebViewInView(group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }
    
    /**
     * 查找 WebView（用于执行 plus.webview 代码）
     */
    private static WebView findWebViewByReflection(Activity activity) {
        // The decor view is searched first, then the android.R.id.content view. The first WebView
        // either search finds is returned, otherwise null, and any exception is logged and also
        // gives null.
        try {
            // 方法1: 尝试从 Activity 的根视图查找
            WebView webView = findWebViewInView(activity.getWindow().getDecorView());
            if (webView != null) {
                return webView;
            }
            
            // 方法2: 尝试查找 DCloud 的 WebView（通过 Activity 的内容视图）
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                webView = findWebViewInView(contentView);
                if (webView != null) {
                    return webView;
                }
            }
            
            // 方法3: 检查 DCloud 的资源类是否存在
            try {
                // This only checks whether the class can be loaded; the result does not affect the
                // return value.
                Class.forName("io.dcloud.common.adapter.util.AndroidResources");
            } catch (ClassNotFoundException e) {
                // 忽略
            }
        } catch (Exception e) {
            Log.e(TAG, "反射查找WebView失败", e);
        }
        return null;
    }
    
    /**
     * 调用支付宝授权登录（自动构建 authInfo）
     * 注意：这是一个简化版本，实际使用时应该从服务器获取 authInfo
     * @param context Activity 上下文
     * @param targetId 用户 user_id（可选）
     * @param callback 授权回调
     */
    public static void authLoginWithConfig(Context context, String targetId, AuthCallback callback) {
        // 检查配置
        if (TextUtils.isEmpty(ALIPAY_APP_ID) || TextUtils.isEmpty(ALIPAY_PID)) {
            // Configuration is checked before anything about the context. A missing app ID or PID
            // is therefore reported even when the context is not an Activity.
            if (callback != null) {
                callback.onError("请先配置支付宝APPID和PID，或从服务器获取authInfo");
            }
            return;
        }
        
        // 未提供 targetId 时使用当前时间戳
        String userId = TextUtils.isEmpty(targetId) 
                ? String.valueOf(System.currentTimeMillis()) 
                : targetId;
        
        // 构建授权信息（实际应该从服务器获取已签名的完整信息）
        String authInfo = buildAuthInfo(ALIPAY_APP_ID, ALIPAY_PID, userId);
        
        // buildAuthInfo returns null only if building throws. With no targetId, target_id is the
        // current millisecond count as text, such as a 13-digit number. A non-empty result goes to
        // authLogin, which applies its own Activity and empty checks.
        if (TextUtils.isEmpty(authInfo)) {
            if (callback != null) {
                callback.onError("构建授权信息失败，请从服务器获取authInfo");
            }
            return;
        }
        
        // 调用授权
        authLogin(context, authInfo, callback);
    }
    
    /**
     * 构建授权信息
     * 注意：此方法生成的 authInfo 未签名，实际项目中应该从服务器获取已签名的 authInfo
     */
    private static String buildAuthInfo(String appId, String pid, String userId) {
        // The pairs are joined with & in alphabetical key order, and values are inserted as given.
        // With userId U, the string ends with &sign_type=RSA2&target_id=U.
        try {
            // 构建不包含 sign 的授权信息
            String authInfo = "apiname=com.alipay.account.auth" +
                    "&app_id=" + appId +
                    "&auth_type=AUTHACCOUNT" +
                    "&biz_type=openservice" +
                    "&method=alipay.open.auth.sdk.code.get" +
                    "&pid=" + pid +
                    "&product_id=APP_FAST_LOGIN" +
                    "&scope=kuaijie" +
                    "&sign_type=RSA2" +
                    "&target_id=" + userId;
            
            Log.d(TAG, "构建的授权信息（未签名）: " + authInfo);
            Log.w(TAG, "警告：此authInfo未包含签名，实际项目中应该从服务器获取已签名的authInfo");
            
            return authInfo;
        } catch (Exception e) {
            Log.e(TAG, "构建授权信息失败", e);
            return null;
        }
    }
    
    /**
     * 处理授权结果
     */
    private static void handleAuthResult(Map<String, String> result, AuthCallback callback) {
        // This runs on the main thread through authLogin's Handler. Only 9000 with a non-empty
        // parsed auth_code calls onSuccess. 8000, 4000, 5000, 6001 and 6002 each get a fixed
        // message, and any other value, null included, gets the raw status appended.
        try {
            if (result == null || result.isEmpty()) {
                if (callback != null) {
                    callback.onError("授权结果为空");
                }
                return;
            }
            
            String resultStatus = result.get("resultStatus");
            String resultInfo = result.get("result");
            
            Log.d(TAG, "授权结果状态: " + resultStatus);
            Log.d(TAG, "授权结果信息: " + resultInfo);
            
            if ("9000".equals(resultStatus)) {
                // 授权成功
                // 从result中解析出auth_code
                String authCode = parseAuthCode(resultInfo);
                Log.d(TAG, "解析出的 authCode: " + (authCode != null ? authCode : "null"));
                Log.d(TAG, "完整的 resultInfo: " + resultInfo);
                if (!TextUtils.isEmpty(authCode)) {
                    Log.d(TAG, "准备调用 onSuccess，authCode: " + authCode);
                    if (callback != null) {
                        // resultInfo is passed unchanged, so the receiver can read parameters
                        // other than auth_code from it.
                        callback.onSuccess(authCode, resultInfo);
                        Log.d(TAG, "onSuccess 调用完成");
                    } else {
                        Log.w(TAG, "callback 为 null，无法回调");
                    }
                } else {
                    Log.e(TAG, "未获取到授权码，resultInfo: " + resultInfo);
                    if (callback != null) {
                        callback.onError("未获取到授权码");
                    }
                }
            } else if ("8000".equals(resultStatus)) {
                // 授权处理中
                if (callback != null) {
                    callback.onError("授权处理中，请稍候");
                }
            } else if ("4000".equals(resultStatus)) {
                // 授权失败
                if (callback != null) {
                    callback.onError("授权失败");
                }
            } else if ("5000".equals(resultStatus)) {
                // 重复请求
                if (callback != null) {
                    callback.onError("重复请求");
                }
            } else if ("6001".equals(resultStatus)) {
                // 用户取消
                if (callback != null) {
                    callback.onError("用户取消授权");
                }
            } else if ("6002".equals(resultStatus)) {
                // 网络连接出错
                if (callback != null) {
                    callback.onError("网络连接出错");
                }
            } else {
                // 其他错误
                if (callback != null) {
                    callback.onError("授权失败: " + resultStatus);
                }
            }
        } catch (Exception e) {
            // This also catches exceptions thrown by the callback itself. An onSuccess that throws
            // is therefore followed by an onError carrying that exception's message.
            Log.e(TAG, "处理授权结果异常", e);
            if (callback != null) {
                callback.onError("处理授权结果失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 从授权结果中解析auth_code
     */
    private static String parseAuthCode(String resultInfo) {
        // The string is split on & and the text after the first parameter starting with auth_code=
        // is returned; for example, result=success&auth_code=9a1&user_id=2 yields 9a1.
        // xauth_code=1 does not match. A bare auth_code= returns an empty string, which the
        // callers report as a missing code. Values are not URL-decoded.
        try {
            if (TextUtils.isEmpty(resultInfo)) {
                Log.w(TAG, "parseAuthCode: resultInfo 为空");
                return null;
            }
            
            Log.d(TAG, "parseAuthCode: 开始解析，resultInfo: " + resultInfo);
            
            // 解析格式：result=success&auth_code=xxx&...
            String[] params = resultInfo.split("&");
            Log.d(TAG, "parseAuthCode: 分割后的参数数量: " + params.length);
            for (String param : params) {
                Log.d(TAG, "parseAuthCode: 检查参数: " + param);
                if (param.startsWith("auth_code=")) {
                    String authCode = param.substring("auth_code=".length());
                    Log.d(TAG, "parseAuthCode: 找到 authCode: " + authCode);
                    return authCode;
                }
            }
            Log.w(TAG, "parseAuthCode: 未找到 auth_code 参数");
            return null;
        } catch (Exception e) {
            // A parsing exception returns null, which both callers treat the same as a missing
            // auth_code.
            Log.e(TAG, "解析auth_code失败", e);
            e.printStackTrace();
            return null;
        }
    }
}
