/*
 * Checks the cloud permissions for an activity and, when any is missing, starts the system request
 * with a rationale naming the folder. It returns whether the folder may open now.
 */
package access;

import android.Manifest;
import android.app.Activity;

import com.evvonix.scanwritr.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The permissions a cloud folder needs before it opens. When one is missing it is asked for and
 * the folder stays closed; the user opens it again once granted.
 */
public class CloudAccess {

    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
    public static final int REQUEST_CODE = 23;

    /**
     * Returns true only when every permission is already held. Otherwise the request runs
     * asynchronously and its answer comes back to the activity's permission callback under
     * REQUEST_CODE.
     */
    public static boolean check(Activity activity, String[] permissions, String path) {
        if (EasyPermissions.hasPermissions(activity, permissions)) {
            return true;
        }
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.cloud_access_rationale).replace("#folder#", path),
                REQUEST_CODE, permissions);
        return false;
    }
}
