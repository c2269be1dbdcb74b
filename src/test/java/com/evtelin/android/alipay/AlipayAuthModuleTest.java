/*
 * Tests AlipayAuthModule under Robolectric, with the AuthTask class on the test classpath
 * supplying the authV2 answers. Callback results are captured by Recorder as "ok:code|info" or
 * "error:message" strings. Event results are read as the last script evaluated on a fresh WebView.
 * AuthTask.setNextResult queues one canned answer for the next authV2 call, which lets tests force
 * each resultStatus. Without it, authInfo with an app_id gets a success carrying a random 32-hex
 * code, and authInfo without one gets a failure.
 */
package com.evtelin.android.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.AuthTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AlipayAuthModuleTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** 记录回调结果："ok:authCode|resultInfo" 或 "error:message"，以及是否在主线程 */
    private static class Recorder implements AlipayAuthModule.AuthCallback {
        /**
         * Stays null until a callback fires; await polls it through recorder.value::get.
         */
        final AtomicReference<String> value = new AtomicReference<>();
        /**
         * Written inside the callback and read by login after await returns.
         */
        volatile boolean onMainThread;

        @Override
        public void onSuccess(String authCode, String resultInfo) {
            // login asserts this is true, so a success or error delivered off the main looper
            // fails the test.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            value.set("ok:" + authCode + "|" + resultInfo);
        }

        @Override
        public void onError(String error) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            value.set("error:" + error);
        }
    }

    /** 空转主线程 Looper，直到结果到达 */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        T value = result.get();
        // Unlike the example, a result still missing after the 10-second deadline fails the test
        // here.
        assertNotNull("结果未到达", value);
        return value;
    }

    private String login(String authInfo) throws InterruptedException {
        Recorder recorder = new Recorder();
        AlipayAuthModule.authLogin(activity, authInfo, recorder);
        String value = await(recorder.value::get);
        assertTrue(recorder.onMainThread);
        return value;
    }

    private String loginWithEvent(String authInfo, String eventName) throws InterruptedException {
        // 每次换一个新的 WebView，以免读到上一次的脚本
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        AlipayAuthModule.authLoginWithEvent(activity, authInfo, eventName);
        // A call that never evaluates any script leaves this null, and await then fails.
        return await(() -> shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void authLoginDeliversCodeOnMainThread() throws Exception {
        String value = login("app_id=2021000000000001&target_id=u1&sign=abc");

        // The back-reference requires the same 32 hex digits to appear after auth_code= in
        // resultInfo, for example ok:3fa0…|success=true&…&auth_code=3fa0….
        assertTrue(value, value.matches("ok:([0-9a-f]{32})\\|.*auth_code=\\1.*"));
        assertTrue(value, value.contains("app_id=2021000000000001"));
    }

    @Test
    public void authLoginWithEventHandsScriptToWebView() throws Exception {
        String script = loginWithEvent("app_id=2021000000000001&target_id=u1", "onAlipay");

        assertTrue(script, script.contains("success: true"));
        assertTrue(script, script.matches(".*authCode: '[0-9a-f]{32}'.*"));
        assertTrue(script, script.contains("window['onAlipay'](event)"));
        assertTrue(script, script.contains("uni.$emit('onAlipay', event)"));
    }

    @Test
    public void authLoginWithConfigBuildsAuthInfoFromConfig() throws Exception {
        // The config is static, so it is set here within the test rather than relying on what
        // other tests left behind.
        AlipayAuthModule.setConfig("2021000000000002", "2088000000000003");

        Recorder recorder = new Recorder();
        AlipayAuthModule.authLoginWithConfig(activity, "user42", recorder);
        String value = await(recorder.value::get);
        assertTrue(value, value.startsWith("ok:"));
        assertTrue(value, value.contains("app_id=2021000000000002"));
        // Holds because the success answer puts target_id last, after auth_code.
        assertTrue(value, value.endsWith("target_id=user42"));

        // 未给 targetId 时用当前时间
        long before = System.currentTimeMillis();
        recorder = new Recorder();
        // An empty targetId makes the module use the current time in milliseconds, so the parsed
        // value must lie between before and now.
        AlipayAuthModule.authLoginWithConfig(activity, "", recorder);
        value = await(recorder.value::get);
        long targetId = Long.parseLong(value.substring(value.indexOf("target_id=") + "target_id=".length()));
        assertTrue(targetId >= before && targetId <= System.currentTimeMillis());
    }

    /**
     * Pairs each resultStatus with its expected error text. The last row is a status not listed
     * before it, which gets the generic message with the status appended.
     */
    private static final String[][] STATUS_MESSAGES = {
            {"8000", "授权处理中，请稍候"},
            {"4000", "授权失败"},
            {"5000", "重复请求"},
            {"6001", "用户取消授权"},
            {"6002", "网络连接出错"},
            {"7777", "授权失败: 7777"},
    };

    @Test
    public void eachResultStatusGivesItsMessage() throws Exception {
        for (String[] statusMessage : STATUS_MESSAGES) {
            // A queued answer is consumed by exactly one authV2 call, so it is queued again before
            // the event path.
            AuthTask.setNextResult(statusMessage[0], "");
            assertEquals("error:" + statusMessage[1], login("app_id=1"));

            AuthTask.setNextResult(statusMessage[0], "");
            String script = loginWithEvent("app_id=1", "onAlipay");
            assertTrue(script, script.contains("success: false"));
            assertTrue(script, script.contains("errorMsg: '" + statusMessage[1] + "'"));
        }
    }

    @Test
    public void successWithoutAuthCodeIsAnError() throws Exception {
        // Status 9000 counts as success only with a non-empty auth_code: both a missing and an
        // empty code must give the same error.
        AuthTask.setNextResult("9000", "success=true&result_code=200");
        assertEquals("error:未获取到授权码", login("app_id=1"));

        AuthTask.setNextResult("9000", "success=true&auth_code=");
        String script = loginWithEvent("app_id=1", "onAlipay");
        assertTrue(script, script.contains("success: false"));
        assertTrue(script, script.contains("errorMsg: '未获取到授权码'"));
    }

    @Test
    public void invalidCallsAreRefusedAtOnce() throws Exception {
        Recorder recorder = new Recorder();
        // The value is read without await, so these refusals must be delivered synchronously,
        // before any task starts.
        AlipayAuthModule.authLogin(activity.getApplicationContext(), "app_id=1", recorder);
        assertEquals("error:Context无效，需要Activity实例", recorder.value.get());

        recorder = new Recorder();
        AlipayAuthModule.authLogin(activity, "", recorder);
        assertEquals("error:授权信息为空，请从服务器获取authInfo", recorder.value.get());

        // Empty appId and pid count as unconfigured.
        AlipayAuthModule.setConfig("", "");
        recorder = new Recorder();
        AlipayAuthModule.authLoginWithConfig(activity, "user42", recorder);
        assertEquals("error:请先配置支付宝APPID和PID，或从服务器获取authInfo", recorder.value.get());

        // A null authInfo yields the same message as an empty one.
        String script = loginWithEvent(null, "onAlipay");
        assertTrue(script, script.contains("errorMsg: '授权信息为空，请从服务器获取authInfo'"));
    }

    @Test
    public void eventNameDefaultsAndQuotesAreEscaped() throws Exception {
        // Empty and null event names both fall back to alipayAuthResult, including for errors
        // raised before authorization.
        String script = loginWithEvent("app_id=1", "");
        assertTrue(script, script.contains("window['alipayAuthResult'](event)"));

        // 授权信息为空时的错误事件也用默认事件名
        script = loginWithEvent("", null);
        assertTrue(script, script.contains("window['alipayAuthResult'](event)"));

        // The status "it's" is not in the table, so the message becomes 授权失败: it's. Both it and
        // the event name must have the quote backslash-escaped, because the script embeds them in
        // single-quoted strings.
        AuthTask.setNextResult("it's", "");
        script = loginWithEvent("app_id=1", "on'Alipay");
        assertTrue(script, script.contains("window['on\\'Alipay'](event)"));
        assertTrue(script, script.contains("errorMsg: '授权失败: it\\'s'"));
    }
}
