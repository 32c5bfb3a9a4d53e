// Stand-in for the chat SDK's login nonce, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

/**
 * A nonce handed out by the chat server (api/v2/sdk/auth/nonce).
 */
public class PeldavikNonce {
    private final String nonce;

    public PeldavikNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
