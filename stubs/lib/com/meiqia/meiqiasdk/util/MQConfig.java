// Stand-in for the Meiqia customer-chat SDK; there is no chat service here: init accepts any
// non-empty app key at once and hands back a new client id.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {
    public static void init(Context context, String appKey, OnInitCallback callback) {
        // Answers at once without any network call, whereas the Meiqia SDK initialises against its
        // service.
        if (appKey == null || appKey.isEmpty()) {
            callback.onFailure(-1, "app key is empty");
        } else {
            callback.onSuccess(UUID.randomUUID().toString());
        }
    }
}
