/*
 * A request first expands groups into their permissions. If every one is held, the granted
 * callback runs at once and nothing is stored. Otherwise the activity and callbacks are kept in
 * PENDING under the request code, and the system is asked, either directly or after the rationale
 * dialog. The host must forward its permission result to onRequestPermissionsResult, which takes
 * the entry out and calls one of the three callbacks. A result whose code has no entry is dropped.
 */
package com.welletix.provider.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to a PermissionCallbacks. A permission
 * group (location, storage) stands for the permissions in it. When all are held the callback runs
 * at once; otherwise they are requested (after the rationale, if the system says to show it) and
 * the host passes its onRequestPermissionsResult here. Declared in Java so that callbacks may
 * take the lists as List or MutableList.
 */
public class EasyPermissions {

    /**
     * At most one method is called per request: granted with all the permissions, or denied or
     * permanently declined with only the refused ones.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);

        void onPermissionsPermanentlyDeclined(int requestCode, List<String> perms);
    }

    private static class Pending {
        final Activity activity;
        final PermissionCallbacks callbacks;

        Pending(Activity activity, PermissionCallbacks callbacks) {
            this.activity = activity;
            this.callbacks = callbacks;
        }
    }

    /**
     * One entry per request code: a new request with a code that is still waiting replaces the
     * earlier entry, so only the later callbacks hear the result.
     */
    private static final SparseArray<Pending> PENDING = new SparseArray<>();

    public static void requestPermissions(Activity activity, PermissionCallbacks callbacks, String rationale,
                                          int requestCode, String... perms) {
        request(activity, null, callbacks, rationale, requestCode, perms);
    }

    public static void requestPermissions(Fragment fragment, PermissionCallbacks callbacks, String rationale,
                                          int requestCode, String... perms) {
        // requireActivity throws when the fragment is not attached; asking through the fragment
        // makes the result arrive at the fragment's own onRequestPermissionsResult.
        request(fragment.requireActivity(), fragment, callbacks, rationale, requestCode, perms);
    }

    /** Hands a permission result to the callbacks given for its request code. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending pending = PENDING.get(requestCode);
        if (pending == null) return;
        // Removed before any callback, so a second result with the same code is ignored and a
        // callback may start a new request with that code.
        PENDING.remove(requestCode);
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean permanently = false;
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                // Once a permission is denied, a false rationale answer is read as the user having
                // stopped the system from asking; one such permission makes the whole outcome
                // permanent.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(pending.activity, permissions[i])) {
                    permanently = true;
                }
            }
        }
        // An empty result, as when the request is interrupted, is not a grant: it falls through to
        // onPermissionsDenied with an empty list. Example: [fine, coarse] with [granted, denied]
        // gives denied [coarse], not granted.
        if (permissions.length > 0 && denied.isEmpty()) {
            pending.callbacks.onPermissionsGranted(requestCode, granted);
        } else if (permanently) {
            pending.callbacks.onPermissionsPermanentlyDeclined(requestCode, denied);
        } else {
            pending.callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    private static void request(final Activity activity, final Fragment fragment, PermissionCallbacks callbacks,
                                String rationale, final int requestCode, String... perms) {
        final String[] permissions = expand(perms);
        if (hasPermissions(activity, permissions)) {
            callbacks.onPermissionsGranted(requestCode, new ArrayList<>(Arrays.asList(permissions)));
            return;
        }
        PENDING.put(requestCode, new Pending(activity, callbacks));
        boolean showRationale = false;
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (showRationale) {
            // The dialog cannot be dismissed without OK, so showing the rationale always leads on
            // to the request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ask(activity, fragment, permissions, requestCode))
                    .show();
        } else {
            ask(activity, fragment, permissions, requestCode);
        }
    }

    private static void ask(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] expand(String[] perms) {
        List<String> result = new ArrayList<>();
        for (String perm : perms) {
            // Example: expand([LOCATION group, CAMERA]) gives [ACCESS_FINE_LOCATION,
            // ACCESS_COARSE_LOCATION, CAMERA], and hasPermissions then needs all three.
            if (Manifest.permission_group.LOCATION.equals(perm)) {
                result.add(Manifest.permission.ACCESS_FINE_LOCATION);
                result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (Manifest.permission_group.STORAGE.equals(perm)) {
                // What the storage group means on the running platform: images only from API 33,
                // no write access from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.add("android.permission.READ_MEDIA_IMAGES");
                } else {
                    result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                result.add(perm);
            }
        }
        return result.toArray(new String[0]);
    }
}
