package com.bravonia.uavpilot.base;

import android.app.Activity;

/**
 * Base class for the app's activities, adding nothing to Activity.
 */
public class BaseActivity extends Activity {
}
