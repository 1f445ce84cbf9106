/*
 * Runs Android runtime permission requests for a caller and returns the outcome. onCreate reads
 * "permission_type" and "type" from the intent, requestPermission builds the list,
 * requestUngrantedPermissions drops permissions already held, and onRequestPermissionsResult
 * either finishes or shows explanation dialogs. Every exit goes through finishWithResult, which
 * returns RESULT_OK with a boolean "permission_agree" extra. callType, read from "type", decides
 * whether storage is added and whether the phone-state dialog is shown.
 */
package com.renlavel.mcgl.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.renlavel.mcgl.R;

import java.util.ArrayList;

public class Permission_Check_Activity extends Activity {
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private final int requestCode = 10;

    private Context hostContext;

    /**
     * Defaults to 0 when the intent has no "type" extra.
     */
    private int callType;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        hostContext =this;
        Intent intent = getIntent();


        int permissionType = intent.getIntExtra("permission_type",0);
        callType = intent.getIntExtra("type",0);
        // Starts the request straight from onCreate; this activity sets no layout.
        requestPermission(permissionType);

    }

    public void requestPermission(int type){
        // Below API 23 permissions are granted at install, so success is reported without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> requestPermissions = new ArrayList<>();
            // Camera and audio also ask for storage unless callType already is the other media
            // type. For example, type 2 with callType 1 asks for CAMERA and READ_EXTERNAL_STORAGE,
            // while type 2 with callType 3 asks only for CAMERA.
            if(type == 2){
                requestPermissions.add(getPermissionName(type));
                if(callType != 3){
                    requestPermissions.add(getPermissionName(3));
                }

            }else if(type == 4){
                requestPermissions.add(getPermissionName(type));
                if(callType != 2){
                    requestPermissions.add(getPermissionName(3));
                }
            }else{
                requestPermissions.add(getPermissionName(type));
            }
            requestUngrantedPermissions(this, requestPermissions);
        } else {
            finishWithResult(true);
        }

    }

    /**
     * Codes outside 1 to 5 return an empty string.
     */
    public String getPermissionName(int permissionCodeNumber){
        String permissionName = "";

        switch (permissionCodeNumber){
            case 1 :
                permissionName = android.Manifest.permission.READ_PHONE_STATE;
                break;
            case 2 :
                permissionName = android.Manifest.permission.CAMERA;
                break;
            case 3 :
                permissionName = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case 4 :
                permissionName = android.Manifest.permission.RECORD_AUDIO;
                break;
            case 5 :
                permissionName = android.Manifest.permission.READ_CONTACTS;
                break;
        }

        return permissionName;
    }

    public void requestUngrantedPermissions(Activity activity, ArrayList<String> permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for(int i = 0; i < permissions.size(); ++i) {
            if(ContextCompat.checkSelfPermission(activity, permissions.get(i)) == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(permissions.get(i));
            }
        }

        // When everything is already held, the activity finishes with true without showing the
        // system dialog.
        if(permissionsToRequest.size() == 0) {
            finishWithResult(true);
        } else {
            dispatchPermissionRequest(activity, permissionsToRequest, this.requestCode);
        }
    }
    //dispatch perm
    public void dispatchPermissionRequest(Activity activity, ArrayList<String> permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String permission;
        ArrayList<String> rejectedPermissions = new ArrayList<>();
        boolean allGranted = true;

        for(int i = 0; i < permissions.length; ++i) {
            permission = permissions[i];
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                rejectedPermissions.add(permission);
            }
        }

        // An interrupted request delivers empty arrays; this is reported as a refusal.
        if(grantResults.length == 0) {
            finishWithResult(false);
        } else if(allGranted) {
            finishWithResult(true);
        } else {
            showRationaleDialogs(rejectedPermissions);
        }
    }

    /**
     * The result code is always RESULT_OK, so callers must read "permission_agree" to learn the
     * outcome.
     */
    private void finishWithResult(boolean allResult) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("permission_agree", allResult);
        this.setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showRationaleDialogs(ArrayList<String> rejectedPermissions) {
        String permission;

        // Camera and audio stop the loop after one dialog. Storage and contacts continue, so a
        // later rejected entry can open a second dialog. A rejected phone-state permission shows a
        // dialog only for callType 1; otherwise the activity finishes with false at once.
        for(int i=0; i < rejectedPermissions.size();i++){
            permission = rejectedPermissions.get(i);

            if (permission.contains("READ_PHONE_STATE")) {
                if(callType == 1){
                    showRationaleDialog( getString(R.string.strings_permission_eventcall));
                }else{
                    finishWithResult(false);
                }

                //1. 전화 상태 읽기 권한
            } else if(permission.contains("CAMERA")){
                showRationaleDialog( getString(R.string.strings_permission_camera));
                break;//2. 카메라 권한
            } else if(permission.contains("READ_EXTERNAL_STORAGE")) {
                showRationaleDialog( getString(R.string.strings_permission_storage));

                //3. 디바이스 사진 및 미디어 엑세스
            } else if(permission.contains("RECORD_AUDIO")) {
                showRationaleDialog( getString(R.string.strings_permission_mic));

                break;//4. 마이크 권한
            }else if(permission.contains("READ_CONTACTS")) {
                showRationaleDialog( getString(R.string.strings_permission_contacts));

                //5. 연락처 읽기 권한
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons end it. Both buttons report false,
     * because a grant made later in Settings is not seen by this activity.
     */
    private void showRationaleDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.strings_permission_agree), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens this app's details page; if no activity handles that, it falls
                            // back to the general application list.
                            Intent intAppSetupPage = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intAppSetupPage);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();

                            Intent intAppSetupList = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intAppSetupList);
                        }

                        finishWithResult(false);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.strings_permission_reject), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(false);
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Back presses are ignored, so the activity ends only through finishWithResult.
     */
    public void onBackPressed() {
        //아무것도 하지 않음
    }
}
