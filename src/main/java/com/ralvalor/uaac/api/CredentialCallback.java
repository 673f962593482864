/*
 * Receives the Bundle from getCredential; in the tests it can fire twice, the first time with
 * null.
 */
package com.ralvalor.uaac.api;

import android.os.Bundle;

public interface CredentialCallback {
    void onResult(Bundle bundle);
}
