// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi); no WeChat app is installed here: makes the API handle.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // The context, app id and signature flag are ignored, and every call returns a new
        // LocalWXAPI; the SDK's handle keeps the app id for registration and signature checks.
        return new LocalWXAPI();
    }
}
