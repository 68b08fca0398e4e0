/*
 * Checks and requests Android runtime permissions through the support library. Each check returns
 * true only when checkSelfPermission reports PERMISSION_GRANTED for camera, external storage read
 * or fine location. The two request helpers pass a permission array and request code on to either
 * a Fragment or an Activity.
 */
package com.dd.catablackcardriver.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class Permissions {
  public static boolean isCameraPermissionAllowed(Context context){
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isExternalStoragePermissionAllowed(Context context){
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isLocationPermissionAllowed(Context context){
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * The result, with the same request code, arrives in the fragment's own
   * onRequestPermissionsResult rather than the host activity's.
   */
  public static void showPermissionsDialogForFragment(Fragment fragment, String[] permissions, int requestCode){
    fragment.requestPermissions(permissions,requestCode);
  }
  public static void showPermissionsDialogForActivity(Activity activity, String[] permissions, int requestCode){
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }
}
