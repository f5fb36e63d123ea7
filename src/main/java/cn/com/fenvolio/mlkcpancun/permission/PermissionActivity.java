/*
 * Runs a runtime permission request for a caller. startActivityForResult packs the permission
 * names into the intent, and onCreate asks the system for them. onRequestPermissionsResult turns
 * the answers into this activity's result and finishes, so the caller learns the outcome in
 * onActivityResult under its own request code.
 */
package cn.com.fenvolio.mlkcpancun.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the permissions it is started with; finishes with RESULT_OK when all are granted,
 * RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends AppCompatActivity {

    private static final String EXTRA_PERMISSIONS = "cn.com.fenvolio.mlkcpancun.permission.extra_permission";
    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a configuration change the saved state is non-null, and the
        // request already pending is not sent again.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts as granted, and one denied entry is enough to make it cancelled; for example
        // {GRANTED, DENIED} gives RESULT_CANCELED.
        int result = RESULT_OK;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
