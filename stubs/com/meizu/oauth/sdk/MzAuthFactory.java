// Stand-in for com.meizu.oauth.sdk.MzAuthFactory of the account OAuth SDK: creates the in-tree MzAuthImpl.
package com.meizu.oauth.sdk;

public final class MzAuthFactory {

    private MzAuthFactory() {
    }

    public static IMzAuth createMzAuth(String clientId, String redirectUrl) {
        return new MzAuthImpl(clientId, redirectUrl);
    }
}
