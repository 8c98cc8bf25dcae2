package com.garsavex.helpers;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permission requests from fragments. checkAndRequest() says whether the permission is
 * granted and otherwise asks for it (showing the rationale first when the system says so); the
 * answer is read with onRequestPermissionsResult().
 */
public class PermissionHelper {

    /** The outcome of one answered request. */
    public static final class PermissionCheckResult {
        private final boolean mValid;
        private final boolean mGranted;
        private final boolean mPermissionRationaleShown;
        private final boolean mDontAskAgainChecked;

        PermissionCheckResult(boolean valid, boolean granted, boolean rationaleShown, boolean dontAskAgainChecked) {
            mValid = valid;
            mGranted = granted;
            mPermissionRationaleShown = rationaleShown;
            mDontAskAgainChecked = dontAskAgainChecked;
        }

        /** False when the answer belongs to no request of this helper. */
        public boolean isValid() {
            return mValid;
        }

        public boolean isGranted() {
            return mGranted;
        }

        /** Whether the rationale was shown before the request. */
        public boolean isPermissionRationaleShown() {
            return mPermissionRationaleShown;
        }

        /** Whether the user refused and asked not to be asked again. */
        public boolean isDontAskAgainChecked() {
            return mDontAskAgainChecked;
        }
    }

    private static final class PendingRequest {
        final String permission;
        final String deniedMessage;
        final boolean rationaleShown;

        PendingRequest(String permission, String deniedMessage, boolean rationaleShown) {
            this.permission = permission;
            this.deniedMessage = deniedMessage;
            this.rationaleShown = rationaleShown;
        }
    }

    private final Map<Integer, PendingRequest> mPendingRequests = new HashMap<>();

    /**
     * True when the permission is granted. Otherwise the request is started (the rationale shown
     * first as a toast when the system asks for one) and false is returned.
     */
    public boolean checkAndRequest(int requestCode, String permission, String rationale, String deniedMessage, Fragment fragment) {
        if (fragment.getContext() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        final boolean showRationale = fragment.shouldShowRequestPermissionRationale(permission);
        if (showRationale && rationale != null && !rationale.isEmpty()) {
            Toast.makeText(fragment.getContext(), rationale, Toast.LENGTH_LONG).show();
        }
        mPendingRequests.put(requestCode, new PendingRequest(permission, deniedMessage, showRationale));
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Reads the answer to a request of this helper. On a refusal the denied message (if any) is
     * shown.
     */
    public PermissionCheckResult onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Fragment fragment) {
        final PendingRequest request = mPendingRequests.remove(requestCode);
        if (request == null || permissions == null || grantResults == null || grantResults.length == 0) {
            return new PermissionCheckResult(false, false, false, false);
        }
        boolean granted = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (request.permission.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        boolean dontAskAgain = false;
        if (!granted) {
            dontAskAgain = !fragment.shouldShowRequestPermissionRationale(request.permission);
            if (request.deniedMessage != null && !request.deniedMessage.isEmpty() && fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), request.deniedMessage, Toast.LENGTH_LONG).show();
            }
        }
        return new PermissionCheckResult(true, granted, request.rationaleShown, dontAskAgain);
    }
}
