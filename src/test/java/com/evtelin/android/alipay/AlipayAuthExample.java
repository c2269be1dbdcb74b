/*
 * Calls AlipayAuthModule's three entry points in one Robolectric test, the way a uni-app page
 * would, and prints each result. Steps 1 and 3 report through one shared callback that writes into
 * result. Step 2 gives no callback, so its outcome is read back as the last JavaScript evaluated
 * on the WebView set as the activity's content view. Every wait goes through await, which keeps
 * idling the main looper so that posted work can run.
 */
package com.evtelin.android.alipay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * 示例：扮演 uni-app 运行时，像页面通过 Native.js 那样调用 AlipayAuthModule，并打印每个结果。
 * 运行：mvn -q test -Dtest=AlipayAuthExample
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayAuthExample {

    @Test
    public void run() throws Exception {
        // uni-app 运行时的 Activity，页面在其中的 WebView 里
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // Step 2 reads its output from this WebView, so it must be the same instance the activity
        // shows.
        activity.setContentView(webView);

        // 1. authLogin：回调方式，authInfo 应从服务器获取并已签名
        AtomicReference<String> result = new AtomicReference<>();
        // Both methods overwrite the same reference, so await returns as soon as either path has
        // delivered a non-null description.
        AlipayAuthModule.AuthCallback callback = new AlipayAuthModule.AuthCallback() {
            @Override
            public void onSuccess(String authCode, String resultInfo) {
                result.set("onSuccess authCode=" + authCode + " resultInfo=" + resultInfo);
            }

            @Override
            public void onError(String error) {
                result.set("onError " + error);
            }
        };
        AlipayAuthModule.authLogin(activity, "apiname=com.alipay.account.auth&app_id=2021000000000001"
                + "&method=alipay.open.auth.sdk.code.get&pid=2088000000000001&target_id=demo1"
                + "&sign_type=RSA2&sign=c2lnbmVkLWJ5LXNlcnZlcg%3D%3D", callback);
        System.out.println("authLogin: " + await(result::get));

        // 2. authLoginWithEvent：结果以脚本交给页面的 window['onAlipayAuth'] 或 uni.$emit
        AlipayAuthModule.authLoginWithEvent(activity, "app_id=2021000000000001&target_id=demo2", "onAlipayAuth");
        System.out.println("authLoginWithEvent: " + await(() -> shadowOf(webView).getLastEvaluatedJavascript()));

        // 3. setConfig 后 authLoginWithConfig
        result.set(null);
        // The config has to be set before authLoginWithConfig, which builds its authInfo from
        // these values instead of taking a signed string.
        AlipayAuthModule.setConfig("2021000000000002", "2088000000000002");
        AlipayAuthModule.authLoginWithConfig(activity, "demo3", callback);
        System.out.println("authLoginWithConfig: " + await(result::get));
    }

    /**
     * Polls the supplier, idling the main looper on each round so queued callbacks and scripts
     * run, then sleeps 5 ms. It gives up after 10000 ms and returns null, which is printed as
     * "null" because nothing here asserts.
     */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }
}
