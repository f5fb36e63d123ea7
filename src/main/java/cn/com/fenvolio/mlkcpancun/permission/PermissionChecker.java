/*
 * Checks runtime permissions against the application context: lacksPermissions returns true at the
 * first listed permission not granted, and false when all are granted or none are listed.
 */
package cn.com.fenvolio.mlkcpancun.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether any of the given runtime permissions is not granted.
 */
public class PermissionChecker {

    private final Context mContext;

    public PermissionChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
