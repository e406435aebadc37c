// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi); no WeChat app is installed here: sharing a message to a chat or to Moments.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    static final int TYPE = 2;

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
