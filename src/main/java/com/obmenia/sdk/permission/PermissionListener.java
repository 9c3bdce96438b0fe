package com.obmenia.sdk.permission;

/**
 * Handed to PermissionManager by the game; told once every requested permission is granted.
 */
public interface PermissionListener {
    void onAllPermissionGranted();
}
