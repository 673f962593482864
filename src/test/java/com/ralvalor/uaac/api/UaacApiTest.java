/*
 * Checks UaacApi's observable behavior under Robolectric against UaacStandIn. The behaviors
 * covered are times, tokens, credentials, logout, redirection to the login activity, a missing
 * app, and providers that answer null or throw. Most tests call installAndSignIn first; others
 * install without signing in, swap in NullProvider or ThrowingProvider, or skip install entirely.
 * The helpers gather every callback into lists, so each test can also assert how many callbacks
 * arrived and not just what they held.
 */
package com.ralvalor.uaac.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.uaac.UaacStandIn;
import com.ralvalor.uaac.data.bean.ThirdAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UaacApiTest {
    private static final String OTHER = "com.example.other";
    /**
     * These expected error texts are compared verbatim with what UaacApi reports when the app is
     * absent (NOT_INSTALLED) and when its providers give no usable answer (NOT_STARTED).
     */
    private static final String NOT_INSTALLED = "统一认证未安装或版本过低！";
    private static final String NOT_STARTED = "统一认证关联启动权限未开启！";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to read the Intents that UaacApi starts, through getNextStartedActivity.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /** Records each callback as "token safe" or "error message". */
    private static class Results implements TokenCallback {
        /**
         * Results are stored in callback order; the helpers assert on the size to catch a missing
         * or a second callback.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onSuccess(String token, boolean safeClientStatus) {
            results.add(token + " " + safeClientStatus);
        }

        @Override
        public void onError(String message) {
            results.add("error " + message);
        }
    }

    /** A provider that answers null to every query and call. */
    public static class NullProvider extends UaacStandIn.CredentialProvider {
        /**
         * query is inherited from CredentialProvider, which already returns null, so overriding
         * call makes every answer null.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return null;
        }
    }

    /** A provider whose queries throw, as a refused permission does. */
    public static class ThrowingProvider extends UaacStandIn.CredentialProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("denied");
        }
    }

    /**
     * install clears the static user, times and tokens, so each test that calls this starts signed
     * out and then signs in as "alice".
     */
    private static void installAndSignIn() {
        UaacStandIn.install();
        UaacStandIn.signIn("alice");
    }

    private String token(String packageName) {
        Results results = new Results();
        UaacApi.getToken(context, packageName, results);
        // The assertion runs right after getToken returns, so it also requires the callback to
        // have come synchronously.
        assertEquals(1, results.results.size());
        return results.results.get(0);
    }

    /** Idles the main looper until getTokenAsync's callback arrives, for two seconds at most. */
    private List<String> tokenAsync(String packageName) throws InterruptedException {
        Results results = new Results();
        UaacApi.getTokenAsync(context, packageName, results);
        // Waits at most 100 × 20 ms = 2 s and idles the main looper each round, because the async
        // callback is posted there.
        for (int i = 0; i < 100 && results.results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.results;
    }

    private List<Bundle> credential(String packageName) {
        final List<Bundle> bundles = new ArrayList<>();
        // The fixed arguments are messageId "m1", version "2", appId "app1", orgId "org1" and area
        // "110000". Every bundle received is returned, because some tests expect two.
        UaacApi.getCredential(context, "m1", "2", "app1", "org1", "110000", packageName, new CredentialCallback() {
            @Override
            public void onResult(Bundle bundle) {
                bundles.add(bundle);
            }
        });
        return bundles;
    }

    @Test
    public void loginAndLogoutTimesComeFromTheApp() {
        // before is taken ahead of install, so the window surely covers the currentTimeMillis that
        // signIn records.
        long before = System.currentTimeMillis();
        installAndSignIn();
        long loginTime = UaacApi.getLoginTime(context);
        assertTrue(loginTime >= before && loginTime <= System.currentTimeMillis());
        // 0 here means the provider answered and no logout has happened yet; -1 appears only when
        // the provider's call returns null.
        assertEquals(0, UaacApi.getLogoutTime(context));
        UaacApi.logoutUaac(context);
        assertTrue(UaacApi.getLogoutTime(context) >= loginTime);
    }

    @Test
    public void getTokenDefaultsToTheCallersPackage() {
        installAndSignIn();
        String own = token("");
        // A token looks like "token-N-alice@<package>", and Results appends " true" because
        // TokenProvider reports safeClientStatus 0.
        assertTrue(own, own.endsWith("@" + context.getPackageName() + " true"));
        // Asking again returns the same string, since one token is kept per package until logout.
        assertEquals(own, token(context.getPackageName()));
        assertNotEquals(own, token(OTHER));
    }

    @Test
    public void getTokenAsyncAnswersOnTheCallingThread() throws InterruptedException {
        installAndSignIn();
        // token(OTHER) issues the token first, so the async answer must repeat it exactly, and the
        // list equality also requires a single callback.
        assertEquals(List.of(token(OTHER)), tokenAsync(OTHER));
    }

    @Test
    public void getCredentialPassesTheAppsBundle() {
        installAndSignIn();
        List<Bundle> bundles = credential(OTHER);
        assertEquals(1, bundles.size());
        assertEquals(0, bundles.get(0).getInt("resultCode"));
        assertEquals("m1", bundles.get(0).getString("messageId"));
        // The credential subject is "<package>/<appId>", so for OTHER it ends in
        // "@com.example.other/app1".
        assertTrue(bundles.get(0).getString("credential").endsWith("@" + OTHER + "/app1"));
        // A signed-in caller must not be sent to the login activity.
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void logoutUaacEndsTheCallersToken() {
        installAndSignIn();
        String own = token("");
        String other = token(OTHER);
        // The first logout removes the caller's token and returns 1. The second finds nothing and
        // returns 0, while OTHER's token survives both.
        assertEquals(1, UaacApi.logoutUaac(context));
        assertEquals(0, UaacApi.logoutUaac(context));
        assertNotEquals(own, token(""));
        assertEquals(other, token(OTHER));
    }

    @Test
    public void notifyLogoutEndsTheCallersToken() {
        installAndSignIn();
        String own = token("");
        UaacApi.notifyLogout(context);
        // Delivers the queued logout broadcast before the token is asked for again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(own, token(""));
    }

    @Test
    public void signedOutCallersAreSentToTheLoginActivity() {
        UaacStandIn.install();
        // Signed out, the token request fails and starts InitActivity in com.ralvalor.uaac.
        // FLAG_ACTIVITY_NEW_TASK is needed because it is started from the application context, not
        // from an Activity.
        assertTrue(token(OTHER).startsWith("error "));
        Intent login = application.getNextStartedActivity();
        assertEquals("com.ralvalor.uaac/com.ralvalor.uaac.ui.InitActivity", login.getComponent().flattenToString());
        assertEquals(OTHER, login.getStringExtra("third_app_package_name"));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        List<Bundle> bundles = credential("");
        assertEquals(1, bundles.size());
        // -5 is the stub's signed-out code, handed through unchanged; the call also starts the
        // login activity with a ThirdAppInfo.
        assertEquals(-5, bundles.get(0).getInt("resultCode"));
        login = application.getNextStartedActivity();
        assertEquals("com.ralvalor.uaac.ui.InitActivity", login.getComponent().getClassName());
        ThirdAppInfo info = (ThirdAppInfo) login.getSerializableExtra("third_app_info");
        assertEquals(context.getPackageName(), info.getPackageName());
        assertEquals("m1", info.getMessageId());
        assertEquals("110000", info.getNetworkAreaCode());
    }

    @Test
    public void withoutTheAppEachJobReportsItMissing() {
        // With no install, com.ralvalor.uaac is missing, and each API must report it. Tokens give
        // the NOT_INSTALLED error, credentials give -7, and getLoginTime gives -1.
        assertEquals("error " + NOT_INSTALLED, token(""));
        Results results = new Results();
        UaacApi.getTokenAsync(context, "", results);
        // This is checked without idling, so the not-installed answer must arrive before
        // getTokenAsync returns.
        assertEquals(List.of("error " + NOT_INSTALLED), results.results);
        List<Bundle> bundles = credential("");
        assertEquals(-7, bundles.get(0).getInt("resultCode"));
        assertEquals(NOT_INSTALLED, bundles.get(0).getString("message"));
        assertEquals(1, bundles.size());
        assertEquals(-1, UaacApi.getLoginTime(context));
    }

    @Test
    public void aNullQueryStartsTheTransparentActivityThenRetries() throws InterruptedException {
        UaacStandIn.install();
        // Registering NullProvider under the token authority after install puts it in
        // TokenProvider's place, so token queries give null.
        Robolectric.buildContentProvider(NullProvider.class).create(UaacStandIn.TOKEN_AUTHORITY);
        long began = System.currentTimeMillis();
        assertEquals("error " + NOT_STARTED, token(""));
        // getToken must spend at least 1.4 s retrying before it gives up with NOT_STARTED.
        assertTrue(System.currentTimeMillis() - began >= 1400);
        Intent start = application.getNextStartedActivity();
        assertEquals("com.ralvalor.uaac.action.start", start.getAction());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals(List.of("error " + NOT_STARTED), tokenAsync(""));
        // After the async attempt, no further started activity may be waiting.
        assertNull(application.getNextStartedActivity());
        // NullProvider's null answer to call makes getLogoutTime return -1.
        assertEquals(-1, UaacApi.getLogoutTime(context));

        Robolectric.buildContentProvider(ThrowingProvider.class).create(UaacStandIn.TOKEN_AUTHORITY);
        // A SecurityException from the provider's query must end in the same NOT_STARTED error,
        // not escape to the caller.
        assertEquals(List.of("error " + NOT_STARTED), tokenAsync(""));
    }

    @Test
    public void noCredentialBundleGivesMinusEight() {
        UaacStandIn.install();
        Robolectric.buildContentProvider(NullProvider.class).create(UaacStandIn.CREDENTIAL_AUTHORITY);
        List<Bundle> bundles = credential("");
        // The callback fires twice: first with the provider's null bundle, then with code -8 and
        // the NOT_STARTED message.
        assertEquals(2, bundles.size());
        assertNull(bundles.get(0));
        assertEquals(-8, bundles.get(1).getInt("resultCode"));
        assertEquals(NOT_STARTED, bundles.get(1).getString("message"));
    }
}
