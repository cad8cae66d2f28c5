/*
 * Shows live video from a USB capture device in an OpenGL view and overlays two adjustable
 * parking-guide line images on it. onCreate builds the GL view, inflates the overlay layout, and
 * registers for USB detach and call-state events. onResume opens and initialises the first
 * matching USB device and starts capture. It then adds the overlay and restores zoom, angles,
 * positions and the on/off state from shared preferences. While the lock button is unlocked,
 * touches go through touchListener to GestureListener, whose onScroll changes zoom, position or
 * skew, redraws with buildLine and saves the result. Losing the device, or failing to initialise
 * it, ends the process.
 */
package com.ralneren.AlligatorLow;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valratro.lib.VALRATRO_LIB_EM28284;

public class MainActivity extends Activity {

    String gestureTag = "Gesture";

    private ScaleGestureDetector scaleDetector;

    private float density; // logical density of the screen

    /**
     * The preferences file "SettingData" holds the zoom, both angles, both locations and the
     * switch state. The one shared editor lets each gesture branch queue its keys, which are then
     * committed by a single apply at the end of onScroll.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    // 시작 각도
    private float leftAngle;
    /**
     * Skew factors passed to Matrix.postSkew. After a gesture the left one stays in -1.5..-0.01
     * and the right one in 0..1.5. Their defaults in onResume are -0.5 and 0.5.
     */
    private float rightAngle;

    // 스케일
    private int zoom ;

    // plus,minus축 중심

    private int leftLocation ;

    /**
     * Horizontal offsets in pixels, in landscape. In portrait they are stored scaled by
     * height/width. buildLine always adds the offset to the bitmap width, but only mode 0, the
     * left line, also shifts the drawing by it.
     */
    private int rightLocation ;

    // 주차선 온오프 스위치
    private Switch parkLineSwitch;

    // 스위치
    private Switch objSwitch;

    // 주차선 스위치 상태
    private boolean parkLineOn;

    /**
     * Configuration orientation, read in onCreate and onResume. buildLine and onScroll branch on
     * landscape or portrait; onScroll ignores any other value.
     */
    private int orientation;

    private ImageButton lockButton;

    private ImageButton rotationButton;

    // 그리기 멈춤, 그리기 시작 상태
    int lockState = 0;

    /**
     * Holds whatever deviceLib.release() returned in the last onPause.
     */
    boolean closed = false;

    /**
     * Replaced by a new instance in onCreate and at the start of every onResume. onResume fills
     * its usbDevice, usbConnection and audioInterface fields before calling its init method.
     */
    static VALRATRO_LIB_EM28284 deviceLib;

    private View frameView;

    /**
     * Set to this activity at the end of onCreate.
     */
    public static Activity activeInstance;

    private TextView workingText;

    YuvRenderer renderer;

    /**
     * Outcome of the device setup in onResume. -1 means there is no USB manager, -2 no matching
     * device, -3 openDevice failed; otherwise it is the init call's own result. Any negative value
     * ends the process.
     */
    int initResult = 0;

    private GLSurfaceView glView;

    /**
     * Overlay layout inflated in onCreate without a parent. onResume adds it over glView and
     * onPause removes it from its parent, so each resume can add it again.
     */
    View rootView;

    private GestureDetector gestureDetector;

    /**
     * Gets touchListener only while lockState is 1; otherwise it has no touch listener.
     */
    View gestureView;


    View buttonLayout;

    /**
     * Default window layout params used when rootView is added as a second content view.
     */
    WindowManager.LayoutParams layoutParams;


    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy.
     */
    PhoneCallListener phoneListener;


    /**
     * Returns true from onScale, so the detector treats each scale step as handled. The zoom
     * itself is changed in GestureListener.onScroll, not here.
     */
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }


    private ScaleListener scaleListener ;
    // 제스쳐 리스너
    final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        // 길게 누름
        @Override
        public void onLongPress(MotionEvent e) {}

        // 클릭 누름
        @Override
        public boolean onSingleTapUp(MotionEvent e) { return true;  }

        // 드래그 움직임
        // e1 처음 ACTION_DOWN 발생한 지점
        // e2 현재 드래그 발생한 지점

        // state 1: 줌, 2: 위치 이동, 3: 각도 조절
        public int state = 0;
        /**
         * touchListener sets this to 2 when a second finger goes down and back to 0 when a finger
         * lifts. Together with state, it picks the mode at the next scroll.
         */
        public int pointerCount = 0;
        /**
         * distanceX and distanceY are the scroll distances since the previous event, previous minus
         * current, so they are positive when the finger moves left or up. Each branch clamps the
         * changed value, redraws the affected line and queues its preference keys.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            // Widths at location 0 are only starting values. Every branch below recomputes the
            // width it needs after changing zoom or angle.
            Bitmap bitLeft = BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5);
            bitLeft = buildLine(bitLeft,zoom,leftAngle, 0,0);
            int parkingLineLeftWidth = bitLeft.getWidth();

            Bitmap bitRight = BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5);
            bitRight = buildLine(bitRight,zoom,rightAngle, 0,1);
            int parkingLineRightWidth = bitRight.getWidth();

            // Raw screen coordinates of the drag's first down event (e1) and the current event. x1
            // also decides which half of the screen, and so which line, a move or skew affects.
            double x1 = e1.getRawX();
            double y1 = e1.getRawY();
            double x2 = e2.getRawX();
            double y2 = e2.getRawY();

            // 변위
            double distanceXPixel = (x2-x1);
            // atan of dx/dy in degrees is near 0 for a vertical drag and near ±90 for a horizontal
            // one. A dy of 0 gives ±infinity and so ±90 degrees. A dx and dy both of 0 give NaN,
            // which fails both angle tests below.
            double distanceYPixel = (y2-y1);

           // 에지각각 angle : 90도가 나오려면 y변화는 없으니 x변화가 커야된다.
            double atan = Math.atan(distanceXPixel/distanceYPixel) * (180 / Math.PI);

            // 각도만으로 Mode를 판단할 수없고, pointerCount를 이용해야됨.
            // 아래 0은 Start Value
            if ((0 == state) && (2 <= pointerCount)) {
                // The mode is fixed by the first scroll after state is reset to 0 and is kept for
                // the rest of the drag. With two fingers down it is always skew (3), whatever the
                // angle.
                state = 3;
            }else if((0 == state) && (30 > Math.abs(atan))) {
                // A drag within 30 degrees of vertical zooms; a flatter one moves a line. Example:
                // dx 10, dy 40 gives about 14 degrees, so zoom.
                state = 1;
            }else if ((0 == state) && (30 <= Math.abs(atan))){
                state = 2;
            }

            // Landscape uses locations directly as pixels. The portrait branch below rescales them
            // by the height/width ratio.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){

                if (1 == state) {
                    // The cast applies to distanceY before the integer division, so 20.9 becomes
                    // 20/7 = 2, and any step under 7 pixels changes nothing. Dragging up raises the
                    // zoom. The 30..80 range matches the clamp in buildLine.
                    zoom += (int) distanceY / 7;
                    if (30 > zoom) {
                        zoom = 30;
                    } else if (80 < zoom) {
                        zoom = 80;
                    }
                    // Widths are recomputed at the new zoom before clamping, because a taller line
                    // with the same skew is wider.
                    parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                    parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                    // A line may hang a third of its width off the left edge, and its right end
                    // may reach mid-screen. Example: width 300 on a 1920-pixel-wide screen allows
                    // -100..660.
                    if (leftLocation < -parkingLineLeftWidth /3) {
                        leftLocation = -parkingLineLeftWidth /3;
                    }else if (leftLocation > (widthPixels /2 - parkingLineLeftWidth)){
                        leftLocation = widthPixels /2 - parkingLineLeftWidth;
                    }
                    if (rightLocation < -parkingLineRightWidth /3) {
                        rightLocation = -parkingLineRightWidth /3;
                    }else if (rightLocation > (widthPixels /2 - parkingLineRightWidth)){
                        rightLocation = widthPixels /2 - parkingLineRightWidth;
                    }
                    // Both lines are redrawn from fresh decodes with their clamped locations.
                    leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
                    rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                    // Only queued here; the apply at the end of onScroll writes these keys.
                    prefsEditor.putInt("parkingLineZoom", zoom);
                    prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                } else if (2 == state) {
                    // A drag that starts strictly inside the left half moves the left line;
                    // anything else moves the right one. distanceX is previous minus current, so a
                    // finger moving 12 pixels right gives -12. That moves the left location by +12
                    // and the right location by -12.
                    if (0 < x1 && x1 < widthPixels / 2) {
                        // The cast truncates toward zero, so any fraction of a pixel in each step
                        // is dropped.
                        leftLocation -= (int) distanceX;
                        parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        if (leftLocation < -parkingLineLeftWidth /3) {
                            leftLocation = -parkingLineLeftWidth /3;
                        }else if (leftLocation > (widthPixels /2 - parkingLineLeftWidth)){
                            leftLocation = widthPixels /2 - parkingLineLeftWidth;
                        }
                        leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
                        prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    } else {
                        rightLocation += (int) distanceX;
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        if (rightLocation < -parkingLineRightWidth /3) {
                            rightLocation = -parkingLineRightWidth /3;
                        }else if (rightLocation > (widthPixels /2 - parkingLineRightWidth)){
                            rightLocation = widthPixels /2 - parkingLineRightWidth;
                        }
                        rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                        prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                    }
                } else if (3 == state) {
                    // 우측 Angle Controller
                    if (0 >= x1 || x1 >= widthPixels / 2) {
                        // distanceX/100 turns pixels into skew, so a 50 pixel drag to the left adds
                        // 0.5. The right angle stays within 0..1.5. -0.0f compares equal to 0, so
                        // this is a plain test for negative values.
                        rightAngle += distanceX / 100;
                        if (-0.0f > rightAngle) {
                            rightAngle = 0.0f;
                        } else if ((1.5f < rightAngle)) {
                            rightAngle = 1.5f;
                        }
                        // A new skew changes the line's width, so the location is clamped again
                        // against that width.
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        if (rightLocation < -parkingLineRightWidth /3) {
                            rightLocation = -parkingLineRightWidth /3;
                        }else if (rightLocation > (widthPixels /2 - parkingLineRightWidth)){
                            rightLocation = widthPixels /2 - parkingLineRightWidth;
                        }
                        rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                        prefsEditor.putFloat("parkinglineAngleRight", rightAngle);
                        prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                    }else {
                        // Left Angle Controller
                        leftAngle += distanceX / 100;
                        // The left angle stays in -1.5..-0.01, and reaching 0 or above snaps to
                        // -0.01. Example: -0.3 plus a 40-pixel drag to the left (distanceX 40)
                        // gives 0.1, which becomes -0.01.
                        if(-1.5f > leftAngle){
                            leftAngle = -1.5f;
                        }else if (0 <= leftAngle) {
                            leftAngle = -0.01f;
                        }

                        parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                        if (leftLocation < -parkingLineLeftWidth /3) {
                            leftLocation = -parkingLineLeftWidth /3;
                        }else if (leftLocation > (widthPixels /2 - parkingLineLeftWidth)){
                            leftLocation = widthPixels /2 - parkingLineLeftWidth;
                        }
                        leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation ,0));
                        prefsEditor.putFloat("parkinglineAngleLeft", leftAngle);
                        prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    }
                } else {
                    // state can only still be 0 here when the angle test got NaN. The event is
                    // consumed and nothing changes or is saved.
                    return true;
                }

            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){

                // 세로 화면에서는 위치를 높이/너비 비율로 환산
                if (1 == state) {
                    // Same zoom step and 30..80 range as in landscape.
                    zoom += (int) distanceY / 7;
                    if (30 > zoom) {
                        zoom = 30;
                    } else if (80 < zoom) {
                        zoom = 80;
                    }
                    parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                    parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                    // The limits use the landscape formula and are then scaled by height/width,
                    // because buildLine multiplies a portrait location by width/height before
                    // drawing. Example at 1080x1920 with width 200: minLeft -66 becomes -117, and
                    // maxLeft 340 becomes 604.
                    int minLeft = -(parkingLineLeftWidth / 3);
                    int maxLeft = widthPixels / 2 - parkingLineLeftWidth;
                    if (leftLocation < heightPixels * minLeft / widthPixels) {
                        leftLocation = minLeft * heightPixels / widthPixels;
                    } else if (leftLocation > maxLeft * heightPixels / widthPixels) {
                        leftLocation = maxLeft * heightPixels / widthPixels;
                    }
                    int minRight = -(parkingLineRightWidth / 3);
                    int maxRight = widthPixels / 2 - parkingLineRightWidth;
                    if (rightLocation < heightPixels * minRight / widthPixels) {
                        rightLocation = minRight * heightPixels / widthPixels;
                    } else if (rightLocation > maxRight * heightPixels / widthPixels) {
                        rightLocation = maxRight * heightPixels / widthPixels;
                    }
                    leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
                    rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                    prefsEditor.putInt("parkingLineZoom", zoom);
                    prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                } else if (2 == state) {
                    if (0 < x1 && x1 < widthPixels / 2) {
                        // The finger distance is scaled by height/width so it matches the stored
                        // portrait locations.
                        float scaledDistance = distanceX * heightPixels / widthPixels;
                        leftLocation -= (int) scaledDistance;
                        parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        int minLeft = -(parkingLineLeftWidth / 3);
                        int maxLeft = widthPixels / 2 - parkingLineLeftWidth;
                        if (leftLocation < heightPixels * minLeft / widthPixels) {
                            leftLocation = minLeft * heightPixels / widthPixels;
                        } else if (leftLocation > maxLeft * heightPixels / widthPixels) {
                            leftLocation = maxLeft * heightPixels / widthPixels;
                        }
                        leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
                        prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    } else {
                        float scaledDistance = distanceX * heightPixels / widthPixels;
                        rightLocation += (int) scaledDistance;
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        int minRight = -(parkingLineRightWidth / 3);
                        int maxRight = widthPixels / 2 - parkingLineRightWidth;
                        if (rightLocation < heightPixels * minRight / widthPixels) {
                            rightLocation = minRight * heightPixels / widthPixels;
                        } else if (rightLocation > maxRight * heightPixels / widthPixels) {
                            rightLocation = maxRight * heightPixels / widthPixels;
                        }
                        rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                        prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                    }
                } else if (3 == state) {
                    // 우측 Angle Controller
                    if (0 >= x1 || x1 >= widthPixels / 2) {
                        // Same right-angle step and 0..1.5 range as in landscape.
                        rightAngle += distanceX / 100;
                        if(-0.0f > rightAngle){
                            rightAngle = 0;
                        }else if (1.5f < rightAngle) {
                            rightAngle = 1.5f;
                        }
                        parkingLineRightWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, 0,1).getWidth();
                        int minRight = -(parkingLineRightWidth / 3);
                        int maxRight = widthPixels / 2 - parkingLineRightWidth;
                        if (rightLocation < heightPixels * minRight / widthPixels) {
                            rightLocation = minRight * heightPixels / widthPixels;
                        } else if (rightLocation > maxRight * heightPixels / widthPixels) {
                            rightLocation = maxRight * heightPixels / widthPixels;
                        }
                        rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                        prefsEditor.putFloat("parkinglineAngleRight", rightAngle);
                        prefsEditor.putInt("parkinglineLocationRight", rightLocation);
                    }else {
                        // Left Angle Controller
                        leftAngle += distanceX / 100;
                        // Same left-angle clamp as in landscape: -1.5..-0.01, and 0 or above
                        // becomes -0.01.
                        if(-1.5f > leftAngle){
                            leftAngle = -1.5f;
                        }else if (0 <= leftAngle) {
                            leftAngle = -0.01f;
                        }

                        parkingLineLeftWidth = buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, 0,0).getWidth();
                        int minLeft = -(parkingLineLeftWidth / 3);
                        int maxLeft = widthPixels / 2 - parkingLineLeftWidth;
                        if (leftLocation < heightPixels * minLeft / widthPixels) {
                            leftLocation = minLeft * heightPixels / widthPixels;
                        } else if (leftLocation > maxLeft * heightPixels / widthPixels) {
                            leftLocation = maxLeft * heightPixels / widthPixels;
                        }
                        leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation,0));
                        prefsEditor.putFloat("parkinglineAngleLeft", leftAngle);
                        prefsEditor.putInt("parkinglineLocationLeft", leftLocation);
                    }
                } else {
                    return true;
                }

            }else{
                // Any orientation other than landscape or portrait changes and saves nothing.
                return true;
            }

        // One apply commits every key queued by the chosen branch and writes to disk
        // asynchronously.
        prefsEditor.apply();


            return true;

        }

        // 누름 바꿈
        @Override
        public void onShowPress(MotionEvent e) {}

        /**
         * Returning true from onDown lets GestureDetector go on to report onScroll for this touch.
         */
        @Override
        public boolean onDown(MotionEvent e) { return true; }

        // 손을 화면에 때고 Fling실행
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            return true;}
    }

    /**
     * Keeps a reference to the activity. The call-state callback does nothing with the events it
     * receives.
     */
    public final class PhoneCallListener extends PhoneStateListener {

        MainActivity activity;

        PhoneCallListener(MainActivity activity){
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

        }
    }


    /**
     * Sets the window to full screen and lets it show over, and dismiss, the lock screen. It also
     * keeps the screen on and turns it on. It then disables the keyguard through a KeyguardLock
     * and calls WakeLockHelper.acquireWakeLock. onCreate calls it, and onRestart calls it again.
     */
    private void wakeAndUnlock() {

        // turn on device
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // 잠금화면 해제
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
        keyguardLock.disableKeyguard();

        WakeLockHelper.acquireWakeLock(this);
    }

    /**
     * Requests the fixed orientation opposite to the one last read in onCreate or onResume. Any
     * other value requests nothing.
     */
    public void forceRotationClick(View view) {
        // 회전 강제
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 가로모드라면 세로모드로 돌리기
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 각도 틀어주기
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Toggles between locked (0) and unlocked (1). Unlocking attaches touchListener and shows the
     * switch and tutorial; locking detaches it and hides them. Unlike lockClickListener, it shows
     * the tutorial whatever the switch state is and uses the 24px icons.
     */
    public void lockClick(View view) {

    if (0 == lockState){
        lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_open_24px));
        gestureView.setOnTouchListener(touchListener);
        parkLineSwitch.setVisibility(View.VISIBLE);
        tutorialView.setVisibility(View.VISIBLE);
        lockState = 1;
    }else if (1 == lockState){
        lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_24px));
        gestureView.setOnTouchListener(null);
        parkLineSwitch.setVisibility(View.INVISIBLE);
        tutorialView.setVisibility(View.INVISIBLE);
        lockState = 0;
    }

    }

    /**
     * Performs the same steps as lockClick.
     */
    public void lockClick2(View view) {

        if (0 == lockState){
            lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_open_24px));
            gestureView.setOnTouchListener(touchListener);
            parkLineSwitch.setVisibility(View.VISIBLE);
            tutorialView.setVisibility(View.VISIBLE);
            lockState = 1;
        }else if (1 == lockState){
            lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_24px));
            gestureView.setOnTouchListener(null);
            parkLineSwitch.setVisibility(View.INVISIBLE);
            tutorialView.setVisibility(View.INVISIBLE);
            lockState = 0;
        }

    }



    private GestureListener gestureListener ;


    /**
     * Renders bit scaled vertically by zoom and skewed horizontally by angle into a new bitmap
     * wide enough for the slant plus translate. zoom is first limited to 30..80 and angle to
     * -1.5..1.5. The output height is zoom percent of the screen height in landscape and a third
     * of that in portrait.
     */
    private Bitmap buildLine(Bitmap bit, int zoom, float angle, int translate, int mode) {

        int stepZoom = 0;
        if (80 <= zoom){
            stepZoom = 80;
        }else if(30 >= zoom){
            stepZoom = 30;
        }else {
            stepZoom = zoom;
        }

        float stepAngle = 0f;
        if (1.5f <= angle){
            stepAngle = 1.5f;
        }else if(-1.5f >= angle){
            stepAngle = -1.5f;
        }else {
            stepAngle = angle;
        }

        int bitWidth = bit.getWidth(); // 가로
        int bitHeight = bit.getHeight(); // 세로
        // Example: heightPixels 1080, bitHeight 200, zoom 50 gives stepMagnify 0.054, sY 2.7, and
        // an output height of 540, half the screen.
        float stepMagnify = (float) heightPixels / (float) bitHeight / 100;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            stepMagnify= (float) heightPixels / (float) bitHeight / 100;
        }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait lines are a third as tall for the same zoom.
            stepMagnify= (float) heightPixels / (float) bitHeight / 100 /3;
            // Converts a stored portrait location back to pixels. Example: -117 * 1080 / 1920
            // gives -65 after integer truncation.
            translate = translate * widthPixels / heightPixels;
        }

        float sX = 1;
        float sY = stepMagnify * stepZoom;

        float translateX = translate;
        float translateY = 0;

        // 기울인 만큼 가로 길이가 늘어남
        int newWidth = (int) (bitWidth + Math.abs(bitHeight * sY * stepAngle  * 1.0f)+translateX);
        // The width adds the skew's horizontal spread, height*sY*|angle|, plus translate. Example:
        // width 100, height 200, sY 2.7, angle 0.5 and translate 0 give 100 + 270 = 370.
        int newHeight = (int) (bitHeight * sY);

        // Reuses the source bitmap's config. createBitmap throws if the width or height is 0 or
        // less.
        Bitmap retImg = Bitmap.createBitmap(newWidth, newHeight, bit.getConfig());

        Canvas canvas = new Canvas(retImg);
        Matrix matrix = new Matrix();

        matrix.postScale(sX, sY);
        // Mode 0 skews about the bottom edge, so with a negative angle the top moves right by up
        // to the spread. Mode 1 skews about the top-left origin, so with a positive angle the
        // bottom moves right. For these signs, the drawing stays at x 0 or more inside the widened
        // bitmap.
        if (0==mode) {
            matrix.postSkew(stepAngle, 0, bitWidth, bitHeight  * sY);
            matrix.postTranslate(translateX, translateY);
        }else{
            matrix.postSkew(stepAngle, 0, 0, 0);
        }

        Paint paint = new Paint();

        // The source is drawn once through the combined scale, skew and, for mode 0, translate
        // matrix. Anything outside retImg is cut off.
        canvas.drawBitmap(bit, matrix, paint);

        return retImg;
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        this.finish(); // finish activity
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wakeAndUnlock();

        keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        layoutParams = new WindowManager.LayoutParams();

        // onResume replaces this instance before doing any device work.
        deviceLib = new VALRATRO_LIB_EM28284((UsbManager) getSystemService(Context.USB_SERVICE));

        // Inflated without a parent; it is only placed on screen in onResume, after glView.
        rootView = getLayoutInflater().inflate(R.layout.activity_main1, null, false);

        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(this,gestureListener);

        scaleListener = new ScaleListener();
        scaleDetector = new ScaleGestureDetector(this,scaleListener);

        prefs = getSharedPreferences("SettingData",MODE_PRIVATE);
        prefsEditor = prefs.edit();


        frameView = rootView.findViewById(R.id.framerayout);

        gestureView = rootView.findViewById(R.id.gesture);

        parkLineSwitch = rootView.findViewById(R.id.sw_parkline);
        parkLineSwitch.setOnCheckedChangeListener(parkLineListener);

        objSwitch = rootView.findViewById(R.id.sw_obj);
        objSwitch.setOnCheckedChangeListener(objListener);

        tutorialView = rootView.findViewById(R.id.tutorial);

        parkingLineLayout = rootView.findViewById(R.id.parkingLineLayout);



        leftLineView = rootView.findViewById(R.id.parkinglineleft);
        rightLineView = rootView.findViewById(R.id.parkinglineright);

        buttonLayout = rootView.findViewById(R.id.button_layout);

        lockButton = rootView.findViewById(R.id.lock);
        lockButton.setOnClickListener(lockClickListener);
        rotationButton = rootView.findViewById(R.id.rotationBtn);

        workingText = rootView.findViewById(R.id.working);
        glView = new GLSurfaceView(this);
        renderer = new YuvRenderer(this);

        // The client version must be set before setRenderer, which GLSurfaceView enforces.
        int glVersion = getGlEsVersion(getApplicationContext());
        glView.setEGLContextClientVersion(glVersion);

        // Asks GLSurfaceView to keep the EGL context while paused, where the device allows it.
        glView.setPreserveEGLContextOnPause(true);


        // These flags check for GL errors and log every GL call on the render thread.
        glView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        glView.setRenderer(renderer);
        // The renderer is driven continuously rather than on request.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setContentView(glView);
        activeInstance = this;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(usbDetachReceiver, intentFilter);

        phoneListener = new PhoneCallListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Paired with LISTEN_NONE in onDestroy.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Read again in onResume; buildLine and onScroll depend on these values.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        orientation = getResources().getConfiguration().orientation;
    }
    String modeTag = "OctatcO";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbDetachReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The detached device in the intent is not checked, so any USB detach sends the task
            // back, finishes it and kills the process.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
            {
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    // 작업중 표시 깜빡임
    final Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message flips workingText between visible and invisible; the message contents
            // are not read.
            if (workingText.getVisibility() == View.VISIBLE) {
                workingText.setVisibility(View.INVISIBLE);
            } else {
                workingText.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onPause () {

        super.onPause ();

        // GL rendering pauses before the overlay is detached; onResume restores both in the
        // reverse order.
        glView.onPause();
        ((ViewManager) rootView.getParent()).removeView(rootView);

        // Frees the capture device; onResume builds a fresh library instance.
        closed = deviceLib.release();
    }

    @Override
    protected void onRestart () {
        super.onRestart ();
        // onCreate does not run again on restart, so the window and keyguard steps are repeated
        // here.
        wakeAndUnlock();
    }


    @Override
    protected void onResume () {
        super.onResume ();
        // A new instance each resume; the USB fields set below belong to it.
        deviceLib = new VALRATRO_LIB_EM28284((UsbManager) getSystemService(Context.USB_SERVICE));
        // Reset to 0, so the setup block below runs on every resume.
        initResult = 0;

        // 디바이스 커넥션 생성
        if (0 == initResult) {
            int result;
            if (deviceLib.usbManager != null) {
                // 지원하는 캡처 장치 찾기
                for (UsbDevice device : deviceLib.usbManager.getDeviceList().values()) {
                    if (device.getVendorId() == 7040
                            || device.getVendorId() == 60186 && device.getProductId() == 33412
                            || device.getVendorId() == 60186 && device.getProductId() == 33409) {
                        deviceLib.usbDevice = device;
                        break;
                    }
                }
                if (deviceLib.usbDevice != null) {
                    deviceLib.usbConnection = deviceLib.usbManager.openDevice(deviceLib.usbDevice);
                    if (deviceLib.usbConnection != null) {
                        // 오디오 인터페이스가 있는지 확인
                        for (int i = 0; i < deviceLib.usbDevice.getInterfaceCount(); i++) {
                            if (deviceLib.usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                deviceLib.audioInterface = 1;
                            }
                        }
                        result = deviceLib.eMPIAdev_init(deviceLib.usbConnection.getFileDescriptor(), deviceLib.audioInterface);
                    } else {
                        result = -3;
                    }
                } else {
                    result = -2;
                }
            } else {
                result = -1;
            }
            initResult = result;
            // Any negative result sends the task back, finishes the activity and kills the
            // process.
            if(initResult < 0) {
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        // 입력 설정
        deviceLib.eMPIAdev_set_input_source(0);
        // 비디오 표준 설정
        deviceLib.eMPIAdev_set_video_standard(1);
        // The scaler is set to captureWidth by captureHeight, 320x240.
        deviceLib.eMPIAdev_setup_scaler(captureWidth,captureHeight);

        // 캡춰 시작
        try {
            // If starting capture throws, the device is released and the app ends the same way as
            // a failed init.
            deviceLib.eMPIAdev_capture_start();
        }catch (Exception e){
            deviceLib.release();

            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // GL resumes, and then the overlay is added above it with default layout params.
        glView.onResume();
        this.addContentView(rootView, layoutParams);

        // 권한 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionState = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            // 권한 추가
            if (!Settings.canDrawOverlays(this) || permissionState == PackageManager.PERMISSION_DENIED ) {

                try {

                    Intent intent = new Intent(this, Permission.class);
                    startActivity(intent);

                } catch (Exception e) {
                }
            }
        }

        // Defaults when nothing is saved: zoom 50, angles -0.5 and 0.5, locations 0.
        zoom = prefs.getInt("parkingLineZoom", 50);
        leftAngle = prefs.getFloat("parkinglineAngleLeft", -0.5f);
        rightAngle = prefs.getFloat("parkinglineAngleRight", 0.5f);

        leftLocation = prefs.getInt("parkinglineLocationLeft", 0);
        rightLocation = prefs.getInt("parkinglineLocationRight", 0);

        // Screen size and orientation are read again before drawing, because buildLine uses them.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        orientation = getResources().getConfiguration().orientation;

        leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
        rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
        parkLineOn = prefs.getBoolean("parkinglineOnOff", true);

        // setChecked fires parkLineListener only when the state changes. That listener redraws or
        // clears the lines and saves the same value.
        parkLineSwitch.setChecked(parkLineOn);

        // Covers the case where the switch was already off, so no listener fired to clear the
        // lines drawn above.
        if(!parkLineSwitch.isChecked()){
            leftLineView.setImageBitmap(null);
            rightLineView.setImageBitmap(null);
            tutorialView.setVisibility(View.INVISIBLE);
        }

        // Every resume starts locked: gestures are off, and the switch and tutorial are hidden.
        lockButton.setImageResource(R.drawable.baseline_lock_white_48);
        gestureView.setOnTouchListener(null);
        parkLineSwitch.setVisibility(View.INVISIBLE);
        tutorialView.setVisibility(View.INVISIBLE);
        tutorialView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial4));
        lockState = 0;

    }

    /**
     * Draws both lines from the current fields when checked, and clears them when not. Either way
     * it saves the new state at once.
     */
    CompoundButton.OnCheckedChangeListener parkLineListener=new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {

                leftLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_left_5), zoom, leftAngle, leftLocation, 0));
                rightLineView.setImageBitmap(buildLine(BitmapFactory.decodeResource(getResources(), R.drawable.parkingline_right_5), zoom, rightAngle, rightLocation, 1));
                tutorialView.setVisibility(View.VISIBLE);
            } else {
                leftLineView.setImageBitmap(null);
                rightLineView.setImageBitmap(null);
                tutorialView.setVisibility(View.INVISIBLE);
            }

            prefsEditor.putBoolean("parkinglineOnOff", isChecked);
            prefsEditor.apply();
        }
    };

    // 우측 Switch 토글 시
    CompoundButton.OnCheckedChangeListener objListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        }
    };


    /**
     * The click handler attached to lockButton in onCreate. When unlocking, it shows the tutorial
     * only if the parking-line switch is on.
     */
    View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (0 == lockState){
                lockButton.setImageResource(R.drawable.baseline_lock_open_white_48);
                gestureView.setOnTouchListener(touchListener);
                parkLineSwitch.setVisibility(View.VISIBLE);
                if(!parkLineSwitch.isChecked()){
                    tutorialView.setVisibility(View.INVISIBLE);
                }else{
                    tutorialView.setVisibility(View.VISIBLE);
                }
                lockState = 1;
            }else if (1 == lockState){
                lockButton.setImageResource(R.drawable.baseline_lock_white_48);
                gestureView.setOnTouchListener(null);
                parkLineSwitch.setVisibility(View.INVISIBLE);
                tutorialView.setVisibility(View.INVISIBLE);
                lockState = 0;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop () ;


        // With the keyguard showing on API 23 and up, a missing overlay or phone-state permission
        // only produces a toast asking the user to unlock and grant them. Otherwise it just
        // rereads permissionState.
        if (keyguardManager.isKeyguardLocked()) {
            // 잠금상태
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionState = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

                // 권한 추가
                if (!Settings.canDrawOverlays(this) || permissionState == PackageManager.PERMISSION_DENIED ) {

                    try {
                        Toast.makeText(getApplicationContext(), "잠금화면을 풀고 필요권한을 허락해주세요.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
            return;
        } else {
            // 잠금이 아닌 상태
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionState = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    /**
     * Last result of checking READ_PHONE_STATE, set in onResume and onStop.
     */
    int permissionState;

    ImageView tutorialView;

    private KeyguardManager keyguardManager;

    ImageView leftLineView;

    ImageView rightLineView;

    FrameLayout parkingLineLayout;

    /**
     * Capture size passed to the scaler in onResume.
     */
    int captureHeight = 240;
    int captureWidth = 320;

    /**
     * Display size in pixels for the current orientation, set in onCreate and onResume.
     */
    private int widthPixels;

    private int heightPixels;


    // 뷰터치 리스너
    View.OnTouchListener touchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index, so the second-finger actions match their constants.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                // A second finger resets the mode and records two pointers, so the next scroll
                // enters skew mode.
                case MotionEvent.ACTION_POINTER_DOWN:
                    gestureListener.state = 0;
                    gestureListener.pointerCount = 2;
                    break;
                // Lifting the last finger resets the mode, so the next drag picks one again.
                case MotionEvent.ACTION_UP:
                    gestureListener.state = 0;
                    break;
                // Lifting one of several fingers clears both values, so the remaining finger's
                // scroll picks a fresh mode without the two-finger rule.
                case MotionEvent.ACTION_POINTER_UP:
                    gestureListener.state = 0;
                    gestureListener.pointerCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }
            // Every event goes to both detectors. Returning true keeps the rest of the gesture's
            // events coming to this listener.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        return true;
        }
    };


    /**
     * Returns the major OpenGL ES version from the upper 16 bits of the matching feature's
     * reqGlEsVersion. Example: 0x00030002 gives 3. If no feature has a null name, the result is 1.
     */
    private static int getGlEsVersion (Context context){
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // Null feature name means this feature is the open gl es version feature.
                if (featureInfo.name == null) {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        return (featureInfo.reqGlEsVersion & 0xffff0000) >> 16;
                    } else {
                        return 1; // Lack of property means OpenGL ES version 1
                    }
                }
            }
        }
        return 1;
    }

}
