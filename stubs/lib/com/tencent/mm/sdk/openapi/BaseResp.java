// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi); no WeChat app is installed here: WeChat's answer,
// carried in the Intent extras that WeChat starts the app's WXEntryActivity with.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
    static final String KEY_TYPE = "wx_command_type";

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt("wx_err_code", errCode);
        bundle.putString("wx_err_str", errStr);
        bundle.putString("wx_transaction", transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_err_code");
        errStr = bundle.getString("wx_err_str");
        transaction = bundle.getString("wx_transaction");
    }

    /**
     * Only three codes exist here; the WeChat SDK's ErrCode also defines ERR_COMM and
     * ERR_SENT_FAILED.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
