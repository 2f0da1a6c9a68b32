// Stand-in for the uni-app runtime (the host program that loads this module): the base class of a
// native module, holding the instance of the page that loaded it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** Set by the host when it loads the module. */
    public UniSDKInstance mUniSDKInstance;
}
