/*
 * Callback contract for receiving the result of a permission request.
 */
package com.taltavik.riextensions.privacy;

public interface PermissionResultListener {
    public void onRequestPermissionResult(int result, String[] permissions, int[] grantResult);
}
