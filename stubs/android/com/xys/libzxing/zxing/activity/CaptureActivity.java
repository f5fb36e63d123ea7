package com.xys.libzxing.zxing.activity;

import android.app.Activity;

/**
 * Stand-in for the camera scanner's screen of the libzxing library, which no registry serves and
 * which needs a camera. It shows nothing; the scan's outcome (RESULT_OK with the extra "result",
 * or a cancel) is delivered by whoever drives the app.
 */
public class CaptureActivity extends Activity {
}
