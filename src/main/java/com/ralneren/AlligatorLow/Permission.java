/*
 * Walks the user through two grants on Android API 23 and later: the phone-state runtime
 * permission, then drawing over other apps. onCreate requests phone state if it is denied;
 * otherwise it opens the overlay settings page, or finishes at once if overlay is already allowed.
 * onRequestPermissionsResult continues that chain after a grant and offers an app-settings dialog
 * after a refusal, and onActivityResult reads the overlay outcome. Refusing overlay, cancelling
 * the dialog or pressing back ends the whole process, and the complete button finishes only once
 * both grants hold.
 */
package com.ralneren.AlligatorLow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Permission extends Activity {
	/**
	 * Request code that links the overlay settings launches to the check in onActivityResult,
	 * which ignores any other code.
	 */
	public static int overlayRequestCode = 5469;

	String label = "퍼미션";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == overlayRequestCode) {
				if (Settings.canDrawOverlays(this))
				{
	                Toast.makeText(getApplicationContext(), "화면오버레이 권한을 허용하였습니다.", Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
		                Toast.makeText(getApplicationContext(), "화면오버레이 권한을 허용하지 않아 앱을 종료합니다.", Toast.LENGTH_SHORT).show();
		                // Sends the task to the background and finishes the activity before
		                // killing the process, so the whole app stops and not only this screen.
		                moveTaskToBack(true);
		                finish();
		                android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	   	    
	}

    @Override
    public void onBackPressed() { 
        // super.onBackPressed already finishes the activity, and the lines after it then end the
        // whole process.
        super.onBackPressed();
               moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
  
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		setContentView(R.layout.permission);
 		Button btnFin = findViewById(R.id.complete);

		btnFin.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Below API 23 the click does nothing, so the screen stays until back is pressed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
					int permissionResult = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
					// Finishes only when overlay drawing is allowed and phone state is not denied;
					// otherwise a toast asks for the permissions and the screen stays.
					if (Settings.canDrawOverlays(Permission.this) && permissionResult != PackageManager.PERMISSION_DENIED) 
					{
						finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "권한을 허용해주세요.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        // On older versions neither request is made, and the activity just shows its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionResult = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
				// Request code 1 is the value that onRequestPermissionsResult checks for.
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        try {
                            // overlay permissionOverlay 화면 권한 의 설정 페이지로  startActivityForResult()
                            // startActivityForResult()와 관련 결과는 onActivityResult() 메소드를 통해 얻을 수 있다. 결과 값을 관찰하는 데 사용 된 상수는 requestCode이다.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            // The package URI makes settings open the overlay page for this app
                            // rather than a list of all apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                            startActivityForResult(intent, overlayRequestCode);
                        } catch (Exception e) {}
                    } else {
                        finish();
                    }
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() { super.onDestroy(); }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// An empty result array, as when the request is interrupted, counts as a refusal
				// and leads to the dialog.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					Toast.makeText(getApplicationContext(), "전화상태체크 권한을 허용하였습니다.", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            try {
                                // overlay permissionOverlay 화면 권한 의 설정 페이지로  startActivityForResult()
                                // startActivityForResult()와 관련 결과는 onActivityResult() 메소드를 통해 얻을 수 있다. 결과 값을 관찰하는 데 사용 된 상수는 requestCode이다.
                                Uri uri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                                startActivityForResult(intent, overlayRequestCode);
                            } catch (Exception e) {}
                        } else {
                            finish();
                        }
                    }
				}
				else {
					AlertDialog.Builder ad= new AlertDialog.Builder(this);
					ad.setTitle("권한 요청");
					ad.setMessage("엘리게이터는 전화 통화 시 경구문구를 띄우기 위해 전화권한을 요청합니다. "
							+ "애플리케이션 권한에서 전화 권한을 허용해주세요.");
					// Opens this app's details page in system settings. Nothing in this class
					// checks again when the user returns, so the complete button is what ends the
					// screen afterwards.
					ad.setPositiveButton("권한설정", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                final Intent tIntent = new Intent(
			                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			                        .setData(Uri.parse("package:"
			                                + getApplicationContext().getPackageName()));
			                startActivity(tIntent);
							dialog.cancel();
						}
					});

					// Cancelling ends the process the same way a refused overlay permission does.
					ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
	                        moveTaskToBack(true);
	                         finish();
	                         android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					ad.show();
				}
			}
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    protected void onStop() { super.onStop(); }
}
