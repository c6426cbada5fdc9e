package tv.ixlelor.easelivesdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

import tv.ixlelor.easelivesdk.util.LocalBroadcastUtils;
import tv.ixlelor.easelivesdk.util.LogUtils;

/**
 * Class used to get permission from the Android OS.
 * It receives a list of permissions (array of strings) from the Intent.
 * These permissions are then requested and the BROADCAST_PERMISSIONS_UPDATED broadcast is sent with the results.
 */
public class PermissionActivity extends Activity {

    public static final String BROADCAST_PERMISSIONS_UPDATED = "ixlelor.view.permissions";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_GRANT_RESULTS = "grant_results";
    public static final String EXTRA_PERMISSION_ID = "permission_id";

    public static final int REQUEST_CODE_PERMISSIONS = 19191;

    private final String TAG = LogUtils.makeLogTag("PermissionActivity");


    /**
     * -1 is the default when the intent carries no id. It is sent back unchanged in the result
     * broadcast so that listeners can match the reply to their request.
     */
    int permissionId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_PERMISSIONS)) {

            // A touch outside does not close the activity; it closes itself only after the result
            // arrives.
            setFinishOnTouchOutside(false);

            permissionId = intent.getIntExtra(EXTRA_PERMISSION_ID, -1);

            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

            LogUtils.LOGD(TAG, "Permission: requestPermissions " + Arrays.toString(permissions) + " - id: " + permissionId);
            // The answer arrives in onRequestPermissionsResult under this request code. A
            // recreated activity asks nothing again; the answer to the first request comes to it.
            if (savedInstanceState == null) {
                requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
            }

        } else {
            // Invalid intent
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other request codes only reach super, so the activity stays open and no broadcast is
        // sent.
        if (REQUEST_CODE_PERMISSIONS == requestCode) {
            LogUtils.LOGD(TAG, "Permission: onRequestPermissionsResult " + Arrays.toString(permissions) + " - results: " + Arrays.toString(grantResults) + " - id: " + permissionId);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PERMISSIONS_UPDATED);
            intent.putExtra(EXTRA_PERMISSION_ID, permissionId);
            // The names and the grant results come from the system index by index, so listeners
            // read them in pairs.
            intent.putExtra(EXTRA_PERMISSIONS, permissions);
            intent.putExtra(EXTRA_GRANT_RESULTS, grantResults);
            // The broadcast is sent before finish, so every handled request produces exactly one
            // broadcast.
            LocalBroadcastUtils.sendBroadcast(this, intent);

            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
