// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi); no WeChat app is installed here: sign-in with a WeChat account.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendAuth {
    static final int TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        /** The authorization code to exchange for an access token. */
        public String token;
        public String userName;
        public String state;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_auth_token", token);
            bundle.putString("wx_auth_user_name", userName);
            bundle.putString("wx_auth_state", state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            token = bundle.getString("wx_auth_token");
            userName = bundle.getString("wx_auth_user_name");
            state = bundle.getString("wx_auth_state");
        }
    }
}
