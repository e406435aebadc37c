// Stand-in for the Meiqia customer-chat SDK; there is no chat service here: the outcome of MQConfig.init.
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onFailure(int code, String message);

    void onSuccess(String clientId);
}
