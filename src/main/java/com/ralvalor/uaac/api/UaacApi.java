/*
 * Lets an app get login and logout times, tokens and credentials from a separately installed
 * authentication app, through two content providers, and sign out through the token provider's
 * delete or an implicit broadcast. Token and credential requests first check through
 * PackageManager that the needed provider resolves. That check also stores, in shared static
 * fields, the provider's package and a login activity class looked up in a static table.
 * parseCursor and getCredential later read those fields to open that login screen when the result
 * code is -5 on Android 10 and above. Results go back through TokenCallback or CredentialCallback,
 * and the async token path delivers them on the calling thread's Handler.
 */
package com.ralvalor.uaac.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.uaac.data.bean.ThirdAppInfo;

import java.util.HashMap;
import java.util.Map;

public class UaacApi {
    private static final String TAG = "UaacApi";

    /**
     * A private constructor means the class is never instantiated, so every member is used
     * statically.
     */
    private UaacApi() {
    }

    private static final String TOKEN_PROVIDER_AUTHORITIES = "com.ralvalor.app.pj";
    /**
     * The trailing slash lets callers append a package name to form a per-package path, as
     * getToken, getTokenAsync and logoutUaac do; the time methods call the bare root.
     */
    private static final String TOKEN_PROVIDER_URI = "content://" + TOKEN_PROVIDER_AUTHORITIES + "/";
    private static final String CREDENTIAL_PROVIDER_AUTHORITIES = "com.ydjw.ua.getCredential";
    /**
     * There is no trailing slash because getCredential only uses call() on the root and sends
     * every input as extras.
     */
    private static final String CREDENTIAL_PROVIDER_URI = "content://" + CREDENTIAL_PROVIDER_AUTHORITIES;
    /**
     * An implicit action: the system picks whichever installed activity declares it, which
     * getToken relies on to bring the provider's app up.
     */
    private static final String ACTION_TRANSPARENT_ACTIVITY = "com.ralvalor.uaac.action.start";
    private static final String METHOD_GET_LOGIN_TIME = "get_login_time";
    private static final String METHOD_GET_LOGOUT_TIME = "get_logout_time";

    // 用来保存包名和需要拉起的Activity的类名
    private static Map<String, String> packageActivityMap = new HashMap<>();

    static {
        // Keys are packages that may own the token or credential provider; each value is the class
        // that setClassName pairs with that package, so it need not share the key's prefix, as the
        // last entry shows.
        packageActivityMap.put("com.ralvalor.uaac", "com.ralvalor.uaac.ui.InitActivity");
        packageActivityMap.put("com.ralvalor.unifyauthorize", "com.ralvalor.unifyauthorize.activity.LoginActivity");
        packageActivityMap.put("com.ralvalor.safeclient", "com.ralvalor.safeclient.frame.SplashActivity");
        packageActivityMap.put("com.ralvalor.jxclient", "com.ralvalor.unifyauthorize.activity.LoginActivity");
    }

    /**
     * Returns -1 if the provider returns no bundle or the call throws (the exception is only
     * logged); a bundle lacking "login_time" yields 0, Bundle's default, not -1.
     */
    public static long getLoginTime(Context context) {
        long loginTimeMillis = -1;

        Uri uri = Uri.parse(TOKEN_PROVIDER_URI);
        ContentResolver resolver = context.getContentResolver();

        try {
            // Runs synchronously on the caller's thread with an empty argument and no extras; no
            // provider-existence check is made first.
            Bundle bundle = resolver.call(uri, METHOD_GET_LOGIN_TIME, "", null);
            if (null == bundle) {
                return loginTimeMillis;
            }
            loginTimeMillis = bundle.getLong("login_time");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return loginTimeMillis;
    }

    /**
     * Same contract as getLoginTime, using the logout method name and the "logout_time" key.
     */
    public static long getLogoutTime(Context context) {
        long logoutTimeMillis = -1;

        Uri uri = Uri.parse(TOKEN_PROVIDER_URI);
        ContentResolver resolver = context.getContentResolver();

        try {
            Bundle bundle = resolver.call(uri, METHOD_GET_LOGOUT_TIME, "", null);
            if (null == bundle) {
                return logoutTimeMillis;
            }
            logoutTimeMillis = bundle.getLong("logout_time");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return logoutTimeMillis;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * Looper thread; both callbacks after the provider check run on that thread.
     */
    public static void getTokenAsync(Context context, final String packageName, final TokenCallback callback) {
        //判断统一认证是否存在
        if (!isTokenProviderExist(context)) {
            callback.onError("统一认证未安装或版本过低！");
            return;
        }
        String temPackageName = packageName;
        if (TextUtils.isEmpty(packageName)) {
            temPackageName = context.getPackageName();
        }
        final Handler handler = new Handler();
        Uri uri = Uri.parse(TOKEN_PROVIDER_URI + temPackageName);
        final ContentResolver resolver = context.getContentResolver();
        // A one-element array lets the anonymous thread hand its result to the posted Runnable,
        // since captured locals must be effectively final.
        final Cursor[] cursor = new Cursor[1];
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // An exception here leaves the slot null, which the posted Runnable reports as
                    // an error.
                    cursor[0] = resolver.query(uri, null, null, null, null);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike getToken, a null cursor, or a query that threw, fails here at
                        // once without starting the transparent activity or retrying.
                        if (cursor[0] == null){
                            callback.onError("统一认证关联启动权限未开启！");
                            return;
                        }
                        cursor[0].moveToFirst();
                        // resultCode 0 means success; any other value takes the message branch.
                        int resultCode = cursor[0].getInt(cursor[0].getColumnIndex("resultCode"));
                        if (resultCode == 0){
                            String token = cursor[0].getString(cursor[0].getColumnIndex("billStr"));
                            int safeClientStatus = 1;
                            try {
                                // The default of 1 covers a cursor without this column:
                                // getColumnIndex gives -1 and getInt throws, so onSuccess reports
                                // false; only a stored 0 reports true.
                                safeClientStatus = cursor[0].getInt(cursor[0].getColumnIndex("safeClientStatus"));
                            } catch (Exception ignore) {
                            }
                            callback.onSuccess(token, safeClientStatus == 0);
                        } else {
                            String message = cursor[0].getString(cursor[0].getColumnIndex("message"));
                            callback.onError(message);
                        }
                        cursor[0].close();
                    }
                });
            }
        }.start();
    }

    /**
     * The empty package name is replaced with the caller's own package in the overload.
     */
    public static void getToken(Context context, TokenCallback callback) {
        getToken(context, "", callback);
    }

    /**
     * Blocks the calling thread: after a null first query it starts the transparent activity and
     * polls up to 30 more times 50 ms apart, about 1.5 s of sleeping plus query time.
     */
    public static void getToken(Context context, final String packageName, TokenCallback callback) {
        Log.d(TAG, "getToken()");
        if (!isTokenProviderExist(context)) {
            callback.onError("统一认证未安装或版本过低！");
            return;
        }

        String temPackageName = packageName;
        if (TextUtils.isEmpty(packageName)) {
            temPackageName = context.getPackageName();
        }

        Uri uri = Uri.parse(TOKEN_PROVIDER_URI + temPackageName);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        Log.d(TAG, "Query provider 1");
        // Unlike the time methods, an exception from this query is not caught and reaches the
        // caller.
        cursor = resolver.query(uri, null, null, null, null);
        // A null cursor is treated as the provider's app not being ready to answer, so its
        // transparent activity is started before retrying.
        if (cursor == null) {
            // 发送透明Activity的Intent
            Intent intent = new Intent(ACTION_TRANSPARENT_ACTIVITY);
            // 如果使用非Activity的Context启动Activity，需要添加FLAG_ACTIVITY_NEW_TASK的flag，否则无法启动Activity
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                Log.d(TAG, "Start transparent activity!");
                // If the start throws, the error is reported at once and no polling happens.
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Start transparent activity failed!");
                callback.onError("统一认证关联启动权限未开启！");
                return;
            }
            // Example: a cursor first appears on the third retry, i = 2, logged as "Query provider
            // 4", and is parsed before returning.
            for (int i = 0; i < 30; i++) {
                Log.d(TAG, "Query provider " + (i + 2));
                cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    parseCursor(context, cursor, callback, temPackageName);
                    return;
                }

                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            // Reached only after all 30 retries return null; it uses the same message as a failed
            // activity start.
            callback.onError("统一认证关联启动权限未开启！");
        } else {
            parseCursor(context, cursor, callback, temPackageName);
        }
    }

    /**
     * Set by isTokenProviderExist and isCredentialProviderExist, read by parseCursor and
     * getCredential; each check resets both to "" first, so they reflect the most recent check.
     */
    private static String uaacPackageName;

    /**
     * Becomes null when the provider's package is not a key in packageActivityMap;
     * TextUtils.isEmpty then blocks the login-activity launch.
     */
    private static String uaacLoginActivityName;

    private static boolean isTokenProviderExist(Context context) {
        uaacPackageName = "";
        uaacLoginActivityName = "";

        PackageManager packageManager = context.getPackageManager();
        // Returns null when no visible installed provider has this authority, making token calls
        // fail with the not-installed message.
        ProviderInfo providerInfo = packageManager.resolveContentProvider(TOKEN_PROVIDER_AUTHORITIES, PackageManager.GET_META_DATA);
        if (providerInfo == null) {
            return false;
        }

        uaacPackageName = providerInfo.applicationInfo.packageName;
        uaacLoginActivityName = packageActivityMap.get(uaacPackageName);
        Log.d(TAG, "uaacPackageName = " + uaacPackageName);
        Log.d(TAG, "uaacLoginActivityName = " + uaacLoginActivityName);
        return true;
    }

    /**
     * Deletes the caller's own per-package entry and returns the provider's count; an exception is
     * swallowed and yields 0. No existence check is made.
     */
    public static int logoutUaac(Context context) {
        Uri uri = Uri.parse(TOKEN_PROVIDER_URI + context.getPackageName());
        ContentResolver contentResolver = context.getContentResolver();
        int result = 0;
        try {
            result = contentResolver.delete(uri, null, null);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 主动通知登出
     *
     * @param context
     */
    public static void notifyLogout(Context context) {
        // Only receivers registered for this action get it; the extra identifies which app signed
        // out.
        Intent intent = new Intent("com.ralvalor.unifyauthorize.ACTION_THIRD_APP_LOGOUT");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Reads only the first row. On a -5 error on API 29+, onError fires first, then the provider
     * app's login activity is started unless the caller is that app; a failed start calls onError
     * a second time.
     */
    private static void parseCursor(Context context, Cursor cursor, TokenCallback callback, final String packageName) {
        cursor.moveToFirst();
        int resultCode = cursor.getInt(cursor.getColumnIndex("resultCode"));
        if (resultCode == 0) {
            String token = cursor.getString(cursor.getColumnIndex("billStr"));
            int safeClientStatus = 1;
            try {
                safeClientStatus = cursor.getInt(cursor.getColumnIndex("safeClientStatus"));
            } catch (Exception ignore) {
            }
            callback.onSuccess(token, safeClientStatus == 0);
        } else {
            String message = cursor.getString(cursor.getColumnIndex("message"));
            callback.onError(message);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resultCode == -5) {
                // 当访问者的登录出现错误的时候，尝试直接去拉起登录Activity
                if (!context.getPackageName().equals(uaacPackageName) && !TextUtils.isEmpty(uaacLoginActivityName)) {
                    Log.d(TAG, "Android 10, start login activity");
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setClassName(uaacPackageName, uaacLoginActivityName);
                    // Tells the login activity which package asked for the token.
                    intent.putExtra("third_app_package_name", packageName);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.d(TAG, "Android 10, start login activity failed!");
                        callback.onError("统一认证登录界面启动失败！");
                    }
                }
            }
        }
        // Reached on both branches, after the callbacks return.
        cursor.close();
    }

    /**
     * Errors come back as bundles shaped like the provider's result: -7 when the provider does not
     * resolve or the login activity is not found, -8 for any other exception.
     */
    public static void getCredential(Context context, String messageId, String version, String appId, String orgId, String networkAreaCode, String packageName, CredentialCallback callback) {
        Log.d(TAG, "getCredential()");
        if (!isCredentialProviderExist(context)) {
            callback.onResult(getErrorBundle(-7, messageId));
            return;
        }

        String temPackageName = packageName;
        if (TextUtils.isEmpty(packageName)) {
            temPackageName = context.getPackageName();
        }

        // Carries the same values as bundleInfo but is sent only as an extra to the login
        // activity.
        ThirdAppInfo mThirdAppInfo = new ThirdAppInfo();
        mThirdAppInfo.setMessageId(messageId);
        mThirdAppInfo.setPackageName(temPackageName);
        mThirdAppInfo.setAppId(appId);
        mThirdAppInfo.setOrgId(orgId);
        mThirdAppInfo.setNetworkAreaCode(networkAreaCode);
        mThirdAppInfo.setVersion(version);

        Uri uri = Uri.parse(CREDENTIAL_PROVIDER_URI);
        ContentResolver resolver = context.getContentResolver();

        Bundle bundleInfo = new Bundle();
        bundleInfo.putString("messageId", messageId);
        bundleInfo.putString("version", version);
        bundleInfo.putString("appId", appId);
        bundleInfo.putString("orgId", orgId);
        bundleInfo.putString("networkAreaCode", networkAreaCode);
        bundleInfo.putString("packageName", temPackageName);

        try {
            Log.d(TAG, "Call provider");
            // The method name is empty and every input travels in the extras bundle.
            Bundle bundle = resolver.call(uri, "", null, bundleInfo);
            // The provider's bundle reaches the callback before the -5 check, so a later launch
            // failure leads to a second onResult carrying -7.
            callback.onResult(bundle);

            int resultCode = bundle.getInt("resultCode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resultCode == -5) {
                // 当访问者的登录出现错误的时候，尝试直接去拉起登录Activity
                if (!context.getPackageName().equals(uaacPackageName)) {
                    if (!TextUtils.isEmpty(uaacLoginActivityName)) {
                        Log.d(TAG, "Android 10, start login activity");
                        Intent intent = new Intent();
                        intent.setClassName(uaacPackageName, uaacLoginActivityName);
                        intent.putExtra("third_app_info", mThirdAppInfo);
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Android 10, start login activity failed!");
            callback.onResult(getErrorBundle(-7, messageId));
        } catch (Exception e) {
            callback.onResult(getErrorBundle(-8, messageId));
        }
    }

    /**
     * The same check as isTokenProviderExist, but for the credential authority; it overwrites the
     * same shared fields.
     */
    private static boolean isCredentialProviderExist(Context context) {
        uaacPackageName = "";
        uaacLoginActivityName = "";

        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(CREDENTIAL_PROVIDER_AUTHORITIES, PackageManager.GET_META_DATA);
        if (providerInfo == null) {
            return false;
        }

        uaacPackageName = providerInfo.applicationInfo.packageName;
        uaacLoginActivityName = packageActivityMap.get(uaacPackageName);
        Log.d(TAG, "uaacPackageName = " + uaacPackageName);
        Log.d(TAG, "uaacLoginActivityName = " + uaacLoginActivityName);
        return true;
    }

    /**
     * Example: (-8, "m1") gives resultCode -8, the permission message, messageId "m1" and version
     * "1"; codes other than -7 and -8 get no message.
     */
    private static Bundle getErrorBundle(int errorCode, String messageId) {
        Bundle bundleInfo = new Bundle();
        bundleInfo.putInt("resultCode", errorCode);

        if (errorCode == -7) {
            bundleInfo.putString("message", "统一认证未安装或版本过低！");
        } else if (errorCode == -8) {
            bundleInfo.putString("message", "统一认证关联启动权限未开启！");
        }

        bundleInfo.putString("messageId", messageId);
        bundleInfo.putString("version", "1");
        return bundleInfo;
    }
}
