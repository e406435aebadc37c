// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi); no WeChat app is installed here: the API handle
// behind IWXAPI (not part of the SDK's API). Nothing can be sent; answers are read from Intent
// extras written by BaseResp.toBundle.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;

class LocalWXAPI implements IWXAPI {
    @Override
    public boolean registerApp(String appId) {
        return false;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null) return false;
        // Only SendAuth answers reach the handler here; the WeChat SDK passes other response types
        // on as well.
        switch (extras.getInt(BaseResp.KEY_TYPE)) {
            case SendAuth.TYPE:
                handler.onResp(new SendAuth.Resp(extras));
                return true;
            default:
                return false;
        }
    }
}
