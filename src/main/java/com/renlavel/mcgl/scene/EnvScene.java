/*
 * Shows a settings screen where the user can flip a stored push-notification flag and see the
 * on/off state of five runtime permissions, along with the current and latest app version.
 * onCreate wires the click handlers and reads "msg_flag" from Prefs to set the push toggle image.
 * It then fills in the version text, passes the launch intent to handlePushIntent and checks the
 * permissions. On M and later, tapping the push toggle requires READ_PHONE_STATE: if it is denied,
 * the user is offered the app's system settings; otherwise togglePush flips the stored flags,
 * shows a toast, updates the image and sends the new values through SetConfig. The five permission
 * images only display state, and the list order in requestPermissions decides which image shows
 * which permission.
 */
package com.renlavel.mcgl.scene;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavel.mcgl.AppConfig;
import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.text.AppInfo;
import com.drataro.sdk.api.request.SetConfig;
import com.drataro.sdk.common.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EnvScene extends PushBaseActivity implements View.OnClickListener, AppConfig {
	/**
	 * Each permission image matches one entry of the list built in requestPermissions by position,
	 * and setToggleImage holds that mapping.
	 */
	ImageView pushToggle, permissionToggle1,permissionToggle2,permissionToggle3,permissionToggle4,permissionToggle5;
	private TextView permissionGuideButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_env);
		
		((MCGLApplication)getApplication()).getAppPreferences();
		findViewById(R.id.btn_env_prev).setOnClickListener(this);

		pushToggle = (ImageView) findViewById(R.id.toggle_env_push);
		pushToggle.setOnClickListener(this);

		permissionToggle1 = (ImageView) findViewById(R.id.toggle_permission_env_push_1);
		permissionToggle2 = (ImageView) findViewById(R.id.toggle_permission_env_push_2);
		permissionToggle3 = (ImageView) findViewById(R.id.toggle_permission_env_push_3);
		permissionToggle4 = (ImageView) findViewById(R.id.toggle_permission_env_push_4);
		permissionToggle5 = (ImageView) findViewById(R.id.toggle_permission_env_push_5);
		permissionToggle1.setOnClickListener(this);
		permissionToggle2.setOnClickListener(this);
		permissionToggle3.setOnClickListener(this);
		permissionToggle4.setOnClickListener(this);
		permissionToggle5.setOnClickListener(this);
		
		permissionGuideButton = (TextView) findViewById(R.id.permission_guide_textbtn);
		permissionGuideButton.setOnClickListener(this);

		// 获取配置信息
		boolean isPush = new Prefs(this).getString("msg_flag").equalsIgnoreCase("Y");
		// 设置推送开关当前状态
		if (isPush)
			pushToggle.setImageResource(getToggleImageRes(true));
		else
			pushToggle.setImageResource(getToggleImageRes(false));
		// 显示版本信息
		showVersionInfo();
		handlePushIntent(getIntent());

		// Runs last, after all five permission images have been looked up, because setToggleImage
		// calls methods on them.
		requestPermissions();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_env_prev:
			finish();
			break;
		case R.id.toggle_env_push:
			if (needsRuntimePermission()) {
				// The test is != PERMISSION_DENIED, so any state other than denied counts as
				// granted.
				boolean isPermission  = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED;
				if (!isPermission) {
					AlertDialog.Builder okDlg = new AlertDialog.Builder(this);
					okDlg.setMessage(getString(R.string.strings_permission_setting_pushonoff));
					okDlg.setCancelable(false);
					okDlg.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
										.setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
								startActivity(intent);
							}
							// finish runs whichever settings page opened, so this screen is closed
							// once the user is sent away.
							finish();
						}
					});
					okDlg.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					okDlg.create().show();
				} else{
					togglePush();
				}
			} else
				togglePush();
			
			break;
		case R.id.permission_guide_textbtn:
			AlertDialog.Builder okDlg = new AlertDialog.Builder(this);
			okDlg.setMessage("指导 \"星河商城\" 应用程序内访问权限\n\n"
					+"-电话(必须): 通知应用程序, 辨别手机服务器端.\n"
					+"-相机: 拍摄照片\n"
					+"-麦克风: 录音功能\n"
					+"-储存装置: 保存文件\n"
					+"-联络人: 搜索通信录\n"
					+"如拒接以上访问权限, 一些服务可能会受到限制.");
			okDlg.setCancelable(false);
			okDlg.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			okDlg.create().show();
			break;
		// None of the five images changes a permission itself: on M and later each offers a jump
		// to system settings, and below M each only shows a message, since permissions there are
		// granted at install.
		case R.id.toggle_permission_env_push_1:
		case R.id.toggle_permission_env_push_2:
		case R.id.toggle_permission_env_push_3:
		case R.id.toggle_permission_env_push_4:
		case R.id.toggle_permission_env_push_5:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showSettingsDialog();
			} else {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage(getString(R.string.strings_permission_under_m));
				dlg.setCancelable(false);
				dlg.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.create().show();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/*
	 * 
	 * 内部函数
	 */
	// 显示版本信息
	private void showVersionInfo() {
		Prefs prefs = new Prefs(EnvScene.this);

		// A negative stored VER_CODE makes the "new version" field show the no-version text
		// instead of VER_NAME.
		if (Integer.parseInt(prefs.getString("VER_CODE")) < 0) {
			((TextView) findViewById(R.id.txt_env_ver_new)).setText(getResources().getString(R.string.no_version_info));
		} else {
			((TextView) findViewById(R.id.txt_env_ver_new)).setText(prefs.getString("VER_NAME"));
		}
		// The current version comes from the package manager; if the package is not found, the
		// same no-version text is shown instead.
		try {
			((TextView) findViewById(R.id.txt_env_ver_current)).setText(AppInfo.getAppVersion(getApplicationContext()));
			AppInfo.getVersionCode(getApplicationContext());
		} catch (PackageManager.NameNotFoundException e) {
			((TextView) findViewById(R.id.txt_env_ver_current)).setText(getResources()
					.getString(R.string.no_version_info));
			e.printStackTrace();
		}
	}// end showVersionInfo

	private void togglePush() {
		// Reads msg_flag again rather than trusting the image, so the flip always starts from
		// stored state.
		boolean isPush = new Prefs(EnvScene.this).getString("msg_flag").equalsIgnoreCase("Y");
		// Example: stored "Y" gives isPush true and pushState "N", so msg_flag, noti_flag and
		// mktFlag all become "N", while infoFlag is set to "Y" in either direction.
		String pushState = isPush ? "N" : "Y";

		// SharedPreference 设置
		new Prefs(EnvScene.this).putString("msg_flag", pushState);
		new Prefs(EnvScene.this).putString("noti_flag", pushState); // 모든 알림
		new Prefs(EnvScene.this).putString("mktFlag", pushState); // 마케팅 알림
		new Prefs(EnvScene.this).putString("infoFlag", "Y"); // 정보 알림

		// Uses today's date, and the wording follows !isPush, so it describes the new state: 同意
		// when turning on, 拒绝 when turning off.
		String pushMessage = "[星河商城]您在 "+ new SimpleDateFormat("yyyy年 MM月 dd日").format(new Date(System.currentTimeMillis()))+" 申请的"
							+ (!isPush ? "同意" : "拒绝") + "接受营销通知已处理成功.";
		// 토스트 메시지
		if (MCGLApplication.getBoolean("isLogin_State"))
		{
			// Only when the logged-in flag is set does the message gain this line and
			// login_mktflag take the new on state.
			pushMessage += "\n※ 本设置同时反映到本台终端上.";
			MCGLApplication.putBoolean("login_mktflag", !isPush);
		}
		Toast.makeText(EnvScene.this, pushMessage,
				Toast.LENGTH_SHORT).show();

		// The image is set from !isPush, which is the value just written, not the value read at
		// the start.
		pushToggle.setImageResource(getToggleImageRes(!isPush));
	
		SetConfig setPushConfig = new SetConfig(EnvScene.this);
		// Argument order mirrors the preference writes: three flags get pushState and the fourth
		// is always "Y"; the application's pmsCallback receives the reply.
		setPushConfig.request(pushState, pushState, pushState, "Y",((MCGLApplication)getApplication()).pmsCallback);
	}
	
	/**
	 * Same flow as the push-toggle dialog: OK opens the app's details settings, or the application
	 * list as a fallback, then closes this screen; Cancel only dismisses.
	 */
	private void showSettingsDialog() {
		AlertDialog.Builder okDlg = new AlertDialog.Builder(this);
		okDlg.setMessage(getString(R.string.strings_permission_go_os_setting));
		okDlg.setCancelable(false);
		okDlg.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
							.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					startActivity(intent);
				}
				finish();
			}
		});
		okDlg.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		okDlg.create().show();
	}
	
	private void requestPermissions(){
		ArrayList<String> requestPermissionList = new ArrayList<>();
		// The list order is the contract with setToggleImage: index 0 READ_PHONE_STATE to
		// permissionToggle1, then CAMERA, GET_ACCOUNTS, RECORD_AUDIO, and index 4
		// READ_EXTERNAL_STORAGE to permissionToggle5.
		requestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
		requestPermissionList.add(Manifest.permission.CAMERA);
		requestPermissionList.add(Manifest.permission.GET_ACCOUNTS);
		requestPermissionList.add(Manifest.permission.RECORD_AUDIO);
		requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		
		
		if (needsRuntimePermission()) {
			checkPermissions(EnvScene.this, requestPermissionList);
		} else {
			// Below M no runtime check is made, so all five images show on.
			for(int i=0; i<requestPermissionList.size();i++){
				setToggleImage(i, true);
			}
		}
	}

	private boolean needsRuntimePermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private void checkPermissions(Activity activity, ArrayList<String> permissionsList) {
		// Each permission is checked by its position in the list; only PERMISSION_DENIED shows
		// off, and every other result shows on.
		for(int i=0; i<permissionsList.size(); i++){
			if (ContextCompat.checkSelfPermission(activity, permissionsList.get(i)) == PackageManager.PERMISSION_DENIED) {
				setToggleImage(i,false);
			}else{
				setToggleImage(i, true);
			}
		}
	}

	private void setToggleImage(int index, boolean isChecked){
		// An index outside 0 to 4 matches no case and changes nothing.
		switch(index){
		case 0:
			permissionToggle1.setImageResource(getToggleImageRes(isChecked));
			break;
		case 1:
			permissionToggle2.setImageResource(getToggleImageRes(isChecked));
			break;
		case 2:
			permissionToggle3.setImageResource(getToggleImageRes(isChecked));
			break;
		case 3:
			permissionToggle4.setImageResource(getToggleImageRes(isChecked));
			break;
		case 4:
			permissionToggle5.setImageResource(getToggleImageRes(isChecked));
			break;
		}
	}
	
	private int getToggleImageRes(boolean isChecked) {
		// Shared by the push toggle and all five permission images, so changing these drawables
		// changes every toggle on the screen.
		return (isChecked ? R.drawable.on : R.drawable.off);
	}
}
