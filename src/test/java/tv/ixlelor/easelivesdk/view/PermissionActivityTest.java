/*
 * Exercises PermissionActivity, which requests the permissions named in its launch intent. It
 * answers with a local broadcast carrying the request id, the permissions and the grant results,
 * then finishes. A receiver registered before each test collects every such broadcast. Each test
 * idles the main looper after feeding a result so that queued deliveries arrive. The cases cover
 * the normal round trip, a recreated activity, an intent without permissions and a result for a
 * foreign request code.
 */
package tv.ixlelor.easelivesdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        Context context = RuntimeEnvironment.getApplication();
        // Filtered to the permissions-updated action only, so the list holds nothing but replies
        // from the activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(PermissionActivity.BROADCAST_PERMISSIONS_UPDATED));
    }

    private PermissionActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so the permission request has
        // been made by the time this returns.
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /**
     * The id 42 must come back unchanged in the reply.
     */
    private Intent request() {
        return new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, PERMISSIONS)
                .putExtra(PermissionActivity.EXTRA_PERMISSION_ID, 42);
    }

    @Test
    public void requestsPermissionsAndBroadcastsTheResultOnce() {
        PermissionActivity activity = launch(request());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivity.REQUEST_CODE_PERMISSIONS, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        assertFalse(activity.isFinishing());

        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // The result is fed in by hand, as the platform would deliver it. The one grant and one
        // denial must be passed through as they are.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
        // it lets the receiver see the reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        Intent reply = broadcasts.get(0);
        assertEquals(42, reply.getIntExtra(PermissionActivity.EXTRA_PERMISSION_ID, -1));
        assertArrayEquals(PERMISSIONS, reply.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS));
        assertArrayEquals(results, reply.getIntArrayExtra(PermissionActivity.EXTRA_GRANT_RESULTS));
        // The activity finishes only after it has answered.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedActivityWaitsForTheFirstAnswer() {
        // A recreated activity must not ask again while the first request is pending. The answer,
        // delivered to the new instance, must still be broadcast with id 42.
        PermissionActivity recreated = Robolectric.buildActivity(PermissionActivity.class, request()).setup().recreate().get();
        assertNull(shadowOf(recreated).getLastRequestedPermission());

        // 0 is PERMISSION_GRANTED, so both entries are grants.
        recreated.onRequestPermissionsResult(PermissionActivity.REQUEST_CODE_PERMISSIONS, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, broadcasts.get(0).getIntExtra(PermissionActivity.EXTRA_PERMISSION_ID, -1));
    }

    @Test
    public void anIntentWithoutPermissionsJustFinishes() {
        // With no permissions extra at all, the activity finishes at once and requests nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSION_ID, 7);
        PermissionActivity activity = launch(intent);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aResultForAnotherRequestCodeIsIgnored() {
        PermissionActivity activity = launch(request());

        // Request code 1 is not REQUEST_CODE_PERMISSIONS, so nothing is broadcast and the activity
        // keeps waiting for its own answer.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, 0});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcasts.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
