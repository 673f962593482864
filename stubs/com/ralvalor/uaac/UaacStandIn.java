/*
 * Stand-in for the unified authentication app (package com.ralvalor.uaac), a sign-in service that
 * this machine lacks. It keeps its state in memory: signIn stands for the app's own login screen,
 * its providers answer on com.ralvalor.app.pj and com.ydjw.ua.getCredential, and its receiver
 * takes the third-party logout broadcast. install puts it in place under Robolectric.
 */
package com.ralvalor.uaac;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public final class UaacStandIn {
    public static final String PACKAGE_NAME = "com.ralvalor.uaac";
    public static final String TOKEN_AUTHORITY = "com.ralvalor.app.pj";
    public static final String CREDENTIAL_AUTHORITY = "com.ydjw.ua.getCredential";
    private static final String ACTION_THIRD_APP_LOGOUT = "com.ralvalor.unifyauthorize.ACTION_THIRD_APP_LOGOUT";
    private static final String NOT_SIGNED_IN = "Not signed in to the unified authentication app";

    private static String user;
    private static long loginTime;
    private static long logoutTime;
    private static int issued;
    private static final Map<String, String> tokens = new HashMap<>();

    private UaacStandIn() {
    }

    /** Installs the app, signed out, with its package, providers and receiver. */
    public static synchronized void install() {
        user = null;
        loginTime = 0;
        logoutTime = 0;
        tokens.clear();
        Context context = RuntimeEnvironment.getApplication();

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE_NAME;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE_NAME;
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = TOKEN_AUTHORITY + ";" + CREDENTIAL_AUTHORITY;
        providerInfo.name = TokenProvider.class.getName();
        providerInfo.packageName = PACKAGE_NAME;
        providerInfo.applicationInfo = packageInfo.applicationInfo;
        packageInfo.providers = new ProviderInfo[] {providerInfo};
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        Robolectric.buildContentProvider(TokenProvider.class).create(TOKEN_AUTHORITY);
        Robolectric.buildContentProvider(CredentialProvider.class).create(CREDENTIAL_AUTHORITY);
        context.registerReceiver(new LogoutReceiver(), new IntentFilter(ACTION_THIRD_APP_LOGOUT),
                Context.RECEIVER_EXPORTED);
    }

    /** Stands for the app's own login screen. */
    public static synchronized void signIn(String userName) {
        user = userName;
        loginTime = System.currentTimeMillis();
    }

    private static synchronized String issue(String kind, String subject) {
        return kind + "-" + (++issued) + "-" + user + "@" + subject;
    }

    private static synchronized String tokenOf(String packageName) {
        String token = tokens.get(packageName);
        if (token == null) {
            token = issue("token", packageName);
            tokens.put(packageName, token);
        }
        return token;
    }

    private static synchronized int logout(String packageName) {
        logoutTime = System.currentTimeMillis();
        return tokens.remove(packageName) == null ? 0 : 1;
    }

    public static class TokenProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            synchronized (UaacStandIn.class) {
                if (user == null) {
                    MatrixCursor cursor = new MatrixCursor(new String[] {"resultCode", "message"});
                    cursor.addRow(new Object[] {-5, NOT_SIGNED_IN});
                    return cursor;
                }
                MatrixCursor cursor = new MatrixCursor(new String[] {"resultCode", "billStr", "safeClientStatus"});
                cursor.addRow(new Object[] {0, tokenOf(uri.getLastPathSegment()), 0});
                return cursor;
            }
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            synchronized (UaacStandIn.class) {
                if ("get_login_time".equals(method)) {
                    bundle.putLong("login_time", loginTime);
                } else if ("get_logout_time".equals(method)) {
                    bundle.putLong("logout_time", logoutTime);
                } else {
                    return null;
                }
            }
            return bundle;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return logout(uri.getLastPathSegment());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static class CredentialProvider extends TokenProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            synchronized (UaacStandIn.class) {
                if (user == null) {
                    bundle.putInt("resultCode", -5);
                    bundle.putString("message", NOT_SIGNED_IN);
                } else {
                    bundle.putInt("resultCode", 0);
                    bundle.putString("credential",
                            issue("credential", extras.getString("packageName") + "/" + extras.getString("appId")));
                }
            }
            bundle.putString("messageId", extras.getString("messageId"));
            bundle.putString("version", extras.getString("version"));
            return bundle;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout(intent.getStringExtra("PACKAGE_NAME"));
        }
    }
}
