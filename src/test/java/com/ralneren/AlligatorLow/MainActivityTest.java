/*
 * Each test plugs the capture device in and launches MainActivity through an ActivityController.
 * It then acts as a user would, with clicks on the lock, switch and rotation buttons, one- and
 * two-finger drags sent to gestureView, lifecycle steps and broadcasts. Results are read back from
 * the window flags, the capture driver's recorded state, the two line bitmaps and the SettingData
 * preferences the activity writes. Because the touch helpers build real MotionEvents, the lock
 * state, the half of the screen and the orientation decide which setting a gesture changes, so
 * editing tests unlock first.
 */
package com.ralneren.AlligatorLow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;

import capture.CaptureDevice;
import capture.ShadowCaptureDevice;

import com.valratro.lib.VALRATRO_LIB_EM28284;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's jobs, with the capture-device stand-in plugged in. The default screen is 320x470
 * portrait; "land" makes it 470x320.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Down time of the current gesture. It is set on ACTION_DOWN and reused by every later event
     * of that gesture, as MotionEvent expects.
     */
    private long downTime;

    /**
     * Runs before each test so that launch reaches the video screen rather than Permission; the
     * permission test takes a grant back itself.
     */
    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The device must be plugged in before the activity is built, because it is looked for during
     * setup.
     */
    private void launch(int vendorId, int productId, boolean audio) {
        CaptureDevice.plugIn(app, vendorId, productId, audio);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void launch() {
        launch(60186, 33412, true);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("SettingData", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the line view has been cleared; otherwise the drawable is taken to be a
     * BitmapDrawable.
     */
    private static Bitmap line(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** One touch event on the gesture view, one pointer for each x, y pair. */
    private void touch(int action, float... xy) {
        // An odd last value is ignored. Each pointer's id equals its index, so ids stay the same
        // across the gesture.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Dispatches straight to gestureView, with precision 1 and zero meta state, buttons,
        // device, edge flags, source and flags.
        activity.gestureView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A single move carries the whole distance before the finger lifts.
     */
    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** The first finger at x, y, a second one below it, then both move dx. */
    private void twoFingerDrag(float x, float y, float dx) {
        // Pointer index 1 shifted into the action makes POINTER_DOWN and POINTER_UP refer to the
        // second finger. The fingers stay 40 pixels apart vertically, so only the horizontal
        // distance dx changes.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, x, y, x, y + 40);
        touch(MotionEvent.ACTION_MOVE, x + dx, y, x + dx, y + 40);
        touch(MotionEvent.ACTION_POINTER_UP | second, x + dx, y, x + dx, y + 40);
        touch(MotionEvent.ACTION_UP, x + dx, y);
    }

    /**
     * The lock button toggles, so two calls in a row lock again.
     */
    private void unlock() {
        activity.findViewById(R.id.lock).performClick();
    }

    /** The locked icon, the switch and tutorial hidden, and a drag leaves the zoom at 60. */
    private void assertLockedAtZoom60(ImageButton lock, View lineSwitch) {
        assertEquals(R.drawable.baseline_lock_white_48, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, lineSwitch.getVisibility());
        assertEquals(View.INVISIBLE, activity.tutorialView.getVisibility());
        // Expects zoom 60 to be saved already; a drag while locked must leave it there.
        drag(100, 300, 0, -70);
        assertEquals(60, settings().getInt("parkingLineZoom", 0));
    }

    // Start and capture
    @Test
    public void startWakesTheScreenAndStartsCaptureWithTheAudioFlag() {
        launch();

        // Masking leaves out flags that are not under test.
        int flags = activity.getWindow().getAttributes().flags;
        int wake = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(wake, flags & wake);
        // The latest wake lock is the one taken through WakeLockHelper at start.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The activity's phone listener is the one registered with the telephony service.
        assertSame(activity.phoneListener, ((ShadowTelephonyManager) shadowOf(telephony)).getListener());

        ShadowCaptureDevice driver = CaptureDevice.driver(MainActivity.deviceLib);
        // initResult 0 is the accepted case, against the -2 of the unmatched product below.
        assertEquals(0, activity.initResult);
        // The driver got the file descriptor of the activity's USB connection. properties 1
        // follows from the audio interface, as the next test's 0 without one shows.
        assertEquals(MainActivity.deviceLib.usbConnection.getFileDescriptor(), driver.fileDescriptor);
        assertEquals(1, driver.properties);
        assertEquals(0, driver.inputSource);
        assertEquals(1, driver.videoStandard);
        // The scaler is set to 320x240, the size YuvRenderer then converts.
        assertEquals(320, driver.width);
        assertEquals(240, driver.height);
        assertTrue(driver.capturing);
        assertFalse(activity.isFinishing());
        // Nothing else, Permission included, was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vendor7040IsTakenWithAnyProductAndNoAudioInterfaceGivesFlagZero() {
        // Vendor 7040 is accepted with product 1, whereas vendor 60186 with product 1 is refused
        // in the next test.
        launch(7040, 1, false);

        assertEquals(0, activity.initResult);
        assertEquals(0, CaptureDevice.driver(MainActivity.deviceLib).properties);
        assertTrue(CaptureDevice.driver(MainActivity.deviceLib).capturing);
    }

    @Test
    public void noMatchingDeviceLeavesTheApp() {
        launch(60186, 1, true);

        // An unmatched product makes init give -2; the activity finishes and the process is
        // killed.
        assertEquals(-2, activity.initResult);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Live video
    @Test
    public void rendererDrawsEachFrameInRgbAndBlinksTheWorkingText() {
        launch();
        View working = activity.findViewById(R.id.working);
        // The working text starts out visible.
        assertEquals(View.VISIBLE, working.getVisibility());

        activity.renderer.onSurfaceCreated(null, null);
        activity.renderer.onSurfaceChanged(null, 320, 470);
        // Fifteen frames trigger exactly one blink, so once the looper runs, the text is hidden.
        for (int i = 0; i < 15; i++) {
            activity.renderer.onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15, activity.renderer.framesDrawn);
        // Every draw read a full frame, since the driver sent as many frames as were drawn.
        assertEquals(15, CaptureDevice.driver(MainActivity.deviceLib).framesSent);
        assertEquals(View.INVISIBLE, working.getVisibility());
        // The 15th frame's bars start at blue (Y 41, U 240, V 110), then black (16, 128, 128).
        assertEquals(320 * 240 * 4, activity.renderer.rgba.limit());
        // getInt reads R, G, B, A in big-endian order, so 0x0000ffff is R 0, G 0, B 255, alpha 255
        // at pixel 0, and pixel 40 is black with alpha 255.
        assertEquals(0x0000ffff, activity.renderer.rgba.getInt(0));
        assertEquals(0x000000ff, activity.renderer.rgba.getInt(4 * 40));
    }

    // Lines restored
    @Test
    public void resumeDrawsBothLinesFromSettingData() {
        // Zoom 80, skews -1 and 1, a left location of 47 and a right one of 0 are saved before
        // launch, so that resume draws from them.
        settings().edit().putInt("parkingLineZoom", 80).putFloat("parkinglineAngleLeft", -1.0f)
                .putFloat("parkinglineAngleRight", 1.0f).putInt("parkinglineLocationLeft", 47)
                .putInt("parkinglineLocationRight", 0).commit();
        launch();

        // Portrait: height 470 / 100 / 3 * 80 = 125, skew widens by 125, location 47 * 320 / 470 = 32.
        assertEquals(16 + 125 + 32, line(activity.leftLineView).getWidth());
        assertEquals(125, line(activity.leftLineView).getHeight());
        // The right line's location is 0, so its width is the 16 plus the skew only.
        assertEquals(16 + 125, line(activity.rightLineView).getWidth());
        // No parkinglineOnOff was saved, yet the switch shows on.
        assertTrue(((Switch) activity.findViewById(R.id.sw_parkline)).isChecked());
    }

    @Test
    public void defaultsDrawHalfSkewedLinesAndASavedSwitchOffShowsNone() {
        launch();
        // 78 is 470 / 100 / 3 * 50 in floats, and 39 is half of it, as for zoom 50 with skew 0.5.
        assertEquals(16 + 39, line(activity.leftLineView).getWidth());
        assertEquals(78, line(activity.rightLineView).getHeight());

        settings().edit().putBoolean("parkinglineOnOff", false).commit();
        // Pause and resume reread SettingData, so the saved off state clears both lines and
        // unchecks the switch.
        controller.pause().resume();

        assertNull(line(activity.leftLineView));
        assertNull(line(activity.rightLineView));
        assertFalse(((Switch) activity.findViewById(R.id.sw_parkline)).isChecked());
    }

    // Lock button
    @Test
    public void lockButtonShowsTheSwitchAndTutorialAndLetsTouchesEdit() {
        launch();
        ImageButton lock = activity.findViewById(R.id.lock);
        View lineSwitch = activity.findViewById(R.id.sw_parkline);
        assertEquals(R.drawable.baseline_lock_white_48, shadowOf(lock.getDrawable()).getCreatedFromResId());
        // While locked, the drag saves no zoom at all.
        drag(100, 300, 0, -70);
        assertFalse(settings().contains("parkingLineZoom"));

        // Unlocking swaps the icon and shows the switch and tutorial, and the same 70-pixel upward
        // drag now saves zoom 60.
        lock.performClick();
        assertEquals(R.drawable.baseline_lock_open_white_48, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, lineSwitch.getVisibility());
        assertEquals(View.VISIBLE, activity.tutorialView.getVisibility());
        drag(100, 300, 0, -70);
        assertEquals(60, settings().getInt("parkingLineZoom", 0));

        // Locking again hides both and stops edits.
        lock.performClick();
        assertLockedAtZoom60(lock, lineSwitch);

        // Unlocked when the screen is left, it comes back locked.
        lock.performClick();
        controller.pause().resume();
        assertLockedAtZoom60(lock, lineSwitch);
    }

    // Line switch
    @Test
    public void lineSwitchDrawsOrClearsBothLinesAndSavesAtOnce() {
        launch();
        unlock();
        Switch lineSwitch = activity.findViewById(R.id.sw_parkline);

        // One click turns the lines off at once: both are cleared, the tutorial is hidden and
        // false is saved without any pause.
        lineSwitch.performClick();
        assertNull(line(activity.leftLineView));
        assertNull(line(activity.rightLineView));
        assertEquals(View.INVISIBLE, activity.tutorialView.getVisibility());
        assertFalse(settings().getBoolean("parkinglineOnOff", true));
        // Unlocking with the lines off keeps the tutorial hidden.
        unlock();
        unlock();
        assertEquals(View.INVISIBLE, activity.tutorialView.getVisibility());

        // Turning them back on while unlocked draws both lines and shows the tutorial again.
        lineSwitch.performClick();
        assertNotNull(line(activity.leftLineView));
        assertNotNull(line(activity.rightLineView));
        assertEquals(View.VISIBLE, activity.tutorialView.getVisibility());
        assertTrue(settings().getBoolean("parkinglineOnOff", false));
    }

    // Zoom
    @Test
    @Config(qualifiers = "land")
    public void zoomUpInLandscapeStopsAt80AndPullsBothLinesBackInBounds() {
        // At zoom 50 a line is 16 + 80 wide and 139 is its furthest place; at zoom 80 it is 16 + 128 wide.
        settings().edit().putInt("parkinglineLocationLeft", 139).putInt("parkinglineLocationRight", 139).commit();
        launch();
        unlock();

        // A 350-pixel upward drag goes past the top, so the zoom stops at 80.
        drag(100, 250, 0, -350);

        assertEquals(80, settings().getInt("parkingLineZoom", 0));
        // At 144 wide, location 139 would cross the middle at 235, half of 470, so both lines are
        // pulled back to 91.
        assertEquals(235 - 144, settings().getInt("parkinglineLocationLeft", 0));
        assertEquals(235 - 144, settings().getInt("parkinglineLocationRight", 0));
        // A width of 91 + 144 reaches exactly the middle, and the height 256 is 320 * 80 / 100.
        assertEquals(144 + 91, line(activity.leftLineView).getWidth());
        assertEquals(256, line(activity.rightLineView).getHeight());
    }

    @Test
    public void zoomDownInPortraitStopsAt30() {
        launch();
        unlock();

        // A 350-pixel downward drag goes past the bottom, so the zoom stops at 30.
        drag(100, 100, 0, 350);

        assertEquals(30, settings().getInt("parkingLineZoom", 0));
        // 100 * 470 / 100 / 100 / 3 * 30 in floats is just under 47.
        assertEquals(46, line(activity.leftLineView).getHeight());
    }

    // Move
    @Test
    @Config(qualifiers = "land")
    public void dragInLandscapeMovesTheLineOfTheHalfWhereItStartsWithinBounds() {
        launch();
        unlock();

        // x 100 lies left of the middle at 235, so the left line moves the full 40 and the right
        // key is never written.
        drag(100, 200, 40, 0);
        assertEquals(40, settings().getInt("parkinglineLocationLeft", 0));
        assertFalse(settings().contains("parkinglineLocationRight"));

        // Right of the middle the right line moves; it hangs out at most a third of its 96 pixels.
        drag(400, 200, 40, 0);
        // A rightward drag lowers the right line's location; -40 would hang out past the 32-pixel
        // limit, so it is held at -32.
        assertEquals(-32, settings().getInt("parkinglineLocationRight", 0));
        // The left line's location is untouched.
        assertEquals(40, settings().getInt("parkinglineLocationLeft", 0));
    }

    @Test
    public void dragInPortraitMovesTheLineByTheScaledDistance() {
        launch();
        unlock();

        drag(100, 200, 40, 0);

        // In portrait the distance is scaled by 470 / 320: 40 * 470 is 18800, and 18800 / 320 is
        // 58 in integer division.
        assertEquals(40 * 470 / 320, settings().getInt("parkinglineLocationLeft", 0));
        // buildLine scales 58 back by 320 / 470 to 39, beside the 16 + 39.2 of the skewed line.
        assertEquals(16 + 39 + 39, line(activity.leftLineView).getWidth());
    }

    // Skew
    @Test
    public void twoFingerDragSkewsTheLineOfTheHalfWhereTheFirstTouchBeganWithinItsRange() {
        launch();
        unlock();

        // The first finger at x 100 is in the left half of the 320-pixel portrait width, so only
        // the left angle changes.
        twoFingerDrag(100, 300, -30);
        assertEquals(-0.2f, settings().getFloat("parkinglineAngleLeft", 0), 0.001f);
        assertFalse(settings().contains("parkinglineAngleRight"));

        // x 250 is in the right half, so the right angle changes.
        twoFingerDrag(250, 300, 30);
        assertEquals(0.2f, settings().getFloat("parkinglineAngleRight", 0), 0.001f);

        // The left angle stays within -1.5..-0.01, the right one within 0..1.5.
        twoFingerDrag(100, 300, -100);
        // A long move one way is held at the near bound -0.01, and the other way at the far bound
        // -1.5.
        assertEquals(-0.01f, settings().getFloat("parkinglineAngleLeft", 0), 0);
        twoFingerDrag(100, 300, 200);
        assertEquals(-1.5f, settings().getFloat("parkinglineAngleLeft", 0), 0);
        twoFingerDrag(250, 300, -200);
        assertEquals(1.5f, settings().getFloat("parkinglineAngleRight", 0), 0);
        twoFingerDrag(250, 300, 300);
        // A 300-pixel move to the right pulls the right angle down to 0, its lower bound.
        assertEquals(0f, settings().getFloat("parkinglineAngleRight", 1), 0);
    }

    // Rotation button
    @Test
    public void rotationButtonAsksForTheOtherOrientation() {
        launch();
        activity.findViewById(R.id.rotationBtn).performClick();
        // From the default portrait orientation, the button requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Switching the qualifiers and launching again starts in landscape, from which the button
        // requests portrait.
        RuntimeEnvironment.setQualifiers("land");
        launch();
        activity.findViewById(R.id.rotationBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    // Permissions
    @Test
    public void missingPermissionOpensThePermissionScreenAndALockedStopAsksToUnlock() {
        // Denying the phone permission after the grant in the before method sends the activity to
        // Permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        assertEquals(Permission.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // With the keyguard locked, stopping the activity shows the toast that asks the user to
        // unlock and grant.
        keyguard.setKeyguardLocked(true);
        controller.pause().stop();
        assertEquals("잠금화면을 풀고 필요권한을 허락해주세요.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the phone permission granted but overlays refused, a new launch still goes to
        // Permission.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        assertEquals(Permission.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // USB detach
    @Test
    public void usbDetachLeavesTheApp() {
        launch();
        // The detach broadcast is handled on the main looper, so idle runs it before the checks.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Pause and resume
    @Test
    public void pauseReleasesTheDeviceAndResumeOpensItAgainWithTheOverlayOnce() throws InterruptedException {
        launch();
        VALRATRO_LIB_EM28284 first = MainActivity.deviceLib;

        // A read that takes longer than release's one-second pause ends before the device closes.
        CaptureDevice.driver(first).readMillis = 1500;
        AtomicReference<Throwable> readFailure = new AtomicReference<>();
        // The reader stores any failure, so the test thread can assert that there was none.
        Thread reader = new Thread(() -> {
            try {
                first.readFrame(new byte[1296 * 640]);
            } catch (Throwable t) {
                readFailure.set(t);
            }
        });
        reader.start();
        // Sleeping 300 ms puts the read in flight before pause starts releasing the device.
        Thread.sleep(300);
        controller.pause();
        // Joining waits for the slow read, which must finish without throwing.
        reader.join();
        assertNull(readFailure.get());
        // After release, the old library reads nothing, no longer captures and has dropped its
        // connection, and rootView has been detached.
        assertEquals(0, first.readFrame(new byte[1296 * 640]));
        assertFalse(CaptureDevice.driver(first).capturing);
        assertNull(first.usbConnection);
        assertNull(activity.rootView.getParent());

        controller.resume();
        // Resume opens a new library instance that captures again.
        assertNotSame(first, MainActivity.deviceLib);
        assertTrue(CaptureDevice.driver(MainActivity.deviceLib).capturing);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Content holds two children with rootView second, so resume added rootView only once.
        assertEquals(2, content.getChildCount());
        assertSame(activity.rootView, content.getChildAt(1));
    }

    // Back
    @Test
    public void backClosesTheScreen() {
        launch();
        // Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
