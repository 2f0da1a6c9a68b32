/*
 * Callback that receives whether an asynchronous credential sync succeeded.
 */
package com.bravonia.uavpilot.util;

public interface AliyunCallbackListener {
    void onFinished(Boolean success);
}
