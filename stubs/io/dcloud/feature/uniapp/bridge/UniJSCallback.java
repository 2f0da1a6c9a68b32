// Stand-in for the uni-app runtime (the host program): hands a module's result back to the JS page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Lacks the invokeAndKeepAlive method of the uni-app callback.
     */
    void invoke(Object data);
}
