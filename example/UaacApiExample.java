/*
 * Drives UaacApi end to end against UaacStandIn under Robolectric and prints every outcome, in
 * three phases. First it installs the app while no one is signed in and shows the failed token
 * request and the login activity that getCredential starts. Then it signs in and asks for times,
 * tokens and credentials, both for the caller's package and for OTHER_PACKAGE. Last, it ends the
 * caller's token twice, once through logoutUaac and once through the notifyLogout broadcast. Each
 * phase needs the state the one before it left, so the calls must stay in this order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.uaac.UaacStandIn;
import com.ralvalor.uaac.api.CredentialCallback;
import com.ralvalor.uaac.api.TokenCallback;
import com.ralvalor.uaac.api.UaacApi;
import com.ralvalor.uaac.data.bean.ThirdAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller app's part, with Robolectric as the host and the stand-in of the unified
 * authentication app installed: mvn -q test -Dtest=UaacApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class UaacApiExample {
    /**
     * A second caller package, so the output shows that each package gets its own token and
     * credential, apart from the caller's own.
     */
    private static final String OTHER_PACKAGE = "com.example.other";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every getCredential call. It prints whatever Bundle arrives, and string
     * concatenation turns a null bundle into "null".
     */
    private final CredentialCallback printCredential = new CredentialCallback() {
        @Override
        public void onResult(Bundle bundle) {
            System.out.println("  credential: " + bundle);
        }
    };

    @Test
    public void run() throws InterruptedException {
        // install clears the signed-in user, the times and the tokens, and registers the providers
        // and the receiver. Without it, UaacApi finds no app and reports only the not-installed
        // error.
        UaacStandIn.install();
        System.out.println("Before anyone signs in:");
        UaacApi.getToken(context, print("getToken"));
        // The empty last argument stands for the caller's own package; UaacApiTest expects
        // ThirdAppInfo to carry context.getPackageName() in that case. While signed out, this call
        // starts the login activity that the next line picks up.
        UaacApi.getCredential(context, "m1", "1", "app1", "org1", "110000", "", printCredential);
        // The login Intent carries a ThirdAppInfo under "third_app_info", which
        // getSerializableExtra reads back.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ThirdAppInfo info = (ThirdAppInfo) login.getSerializableExtra("third_app_info");
        System.out.println("  started " + login.getComponent().flattenToShortString()
                + " for " + info.getPackageName() + ", appId " + info.getAppId());

        // Sets the user and loginTime, so from here TokenProvider issues tokens instead of
        // answering -5.
        UaacStandIn.signIn("alice");
        System.out.println("Signed in, as " + context.getPackageName() + " and for " + OTHER_PACKAGE + ":");
        System.out.println("  getLoginTime: " + UaacApi.getLoginTime(context));
        // This prints 0, not -1, because install reset logoutTime and the provider answers.
        System.out.println("  getLogoutTime: " + UaacApi.getLogoutTime(context));
        // The own package and OTHER_PACKAGE get different tokens, and each one is kept and reused
        // until that package logs out.
        UaacApi.getToken(context, print("getToken"));
        UaacApi.getToken(context, OTHER_PACKAGE, print("getToken(" + OTHER_PACKAGE + ")"));
        // The async helper blocks until the callback has run, so its output stays in order with
        // the lines around it.
        getTokenAsync("");
        getTokenAsync(OTHER_PACKAGE);
        UaacApi.getCredential(context, "m2", "1", "app1", "org1", "110000", "", printCredential);
        // A credential is issued for OTHER_PACKAGE and app2, so its subject ends with
        // "@com.example.other/app2".
        UaacApi.getCredential(context, "m3", "1", "app2", "org1", "110000", OTHER_PACKAGE, printCredential);

        System.out.println("  logoutUaac: " + UaacApi.logoutUaac(context));
        System.out.println("  getLogoutTime: " + UaacApi.getLogoutTime(context));
        // The user is still signed in, so a fresh token with a higher counter is issued in place
        // of the removed one.
        UaacApi.getToken(context, print("getToken after logoutUaac"));
        UaacApi.notifyLogout(context);
        // Idling runs the queued broadcast delivery to LogoutReceiver before the next getToken.
        // UaacApiTest idles the same way before it checks.
        shadowOf(Looper.getMainLooper()).idle();
        UaacApi.getToken(context, print("getToken after notifyLogout"));
    }

    /**
     * The boolean array is used because the anonymous callback can only capture an effectively
     * final local, yet it must report that the callback came.
     */
    private void getTokenAsync(String packageName) throws InterruptedException {
        final boolean[] arrived = new boolean[1];
        final TokenCallback print = print("getTokenAsync(" + packageName + ")");
        UaacApi.getTokenAsync(context, packageName, new TokenCallback() {
            @Override
            public void onSuccess(String token, boolean safeClientStatus) {
                arrived[0] = true;
                print.onSuccess(token, safeClientStatus);
            }

            @Override
            public void onError(String message) {
                arrived[0] = true;
                print.onError(message);
            }
        });
        // Polls for at most 100 × 20 ms = 2 s and idles the main looper each round, so that a
        // callback posted there gets to run.
        for (int i = 0; i < 100 && !arrived[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Makes a TokenCallback that prefixes each outcome with label.
     */
    private static TokenCallback print(final String label) {
        return new TokenCallback() {
            @Override
            public void onSuccess(String token, boolean safeClientStatus) {
                System.out.println("  " + label + ": " + token + ", safe client " + safeClientStatus);
            }

            @Override
            public void onError(String message) {
                System.out.println("  " + label + ": error " + message);
            }
        };
    }
}
