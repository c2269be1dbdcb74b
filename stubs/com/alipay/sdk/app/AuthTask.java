/*
 * 替身（stand-in）：支付宝 App 及其授权登录服务在此无法获取，这里只是一个简单的替身，
 * 不是支付宝 SDK。它只提供本项目调用的成员：AuthTask(Activity) 与 authV2(String, boolean)。
 * 它扮演一位同意授权的用户：authInfo 中有 app_id 时回答 9000 和一个新的随机授权码，
 * 没有 app_id 时回答 4000。
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private static final SecureRandom RANDOM = new SecureRandom();

    // 仅供测试设置：下一次 authV2 的回答，用过即清除
    private static Map<String, String> nextResult;

    /**
     * The Activity is ignored here, unlike the Alipay SDK, which uses it to open the authorization
     * page.
     */
    public AuthTask(Activity activity) {
    }

    /**
     * 仅供测试调用：让下一次 authV2 回答给定的 resultStatus 和 result
     */
    public static synchronized void setNextResult(String resultStatus, String result) {
        nextResult = answer(resultStatus, result);
    }

    private static Map<String, String> answer(String resultStatus, String result) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        return answer;
    }

    /**
     * isShowLoading is ignored and no user is asked. The SDK's authV2 instead blocks while Alipay
     * handles the authorization.
     */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        synchronized (AuthTask.class) {
            if (nextResult != null) {
                Map<String, String> answer = nextResult;
                nextResult = null;
                return answer;
            }
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : authInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String appId = params.get("app_id");
        if (appId == null || appId.isEmpty()) {
            return answer("4000", "");
        }
        byte[] code = new byte[16];
        RANDOM.nextBytes(code);
        StringBuilder authCode = new StringBuilder();
        for (byte b : code) {
            authCode.append(String.format("%02x", b));
        }
        return answer("9000", "success=true&result_code=200&app_id=" + appId
                + "&auth_code=" + authCode
                + "&target_id=" + params.getOrDefault("target_id", ""));
    }
}
