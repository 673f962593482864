/*
 * Result of getToken and getTokenAsync: a token with its safe-client flag, or an error message.
 */
package com.ralvalor.uaac.api;

public interface TokenCallback {
    /**
     * @param safeClientStatus true when the provider reports safeClientStatus 0
     */
    void onSuccess(String token, boolean safeClientStatus);

    void onError(String message);
}
