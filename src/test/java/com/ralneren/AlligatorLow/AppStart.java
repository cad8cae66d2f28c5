/*
 * Each step relies on state the one before it left. setup opens the device and sizes the window
 * before anything is printed. The renderer callbacks, run by hand on the test thread, leave the
 * last converted frame in rgba and post blink messages. Idling the looper applies those messages
 * before the working text is read. The same rgba then feeds the screenshot, under the drawn view
 * tree.
 */
package com.ralneren.AlligatorLow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import capture.CaptureDevice;
import capture.ShadowCaptureDevice;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app's start, not a test (the README's start command; the test command leaves it out). Under
 * Robolectric, the host, it plugs the capture-device stand-in in, grants what a user grants on the
 * Permission screen, launches the manifest's launcher activity, draws frames as GLSurfaceView's GL
 * thread would, prints what came back and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the launch, because MainActivity looks for the device while it is set
        // up; true adds the audio interface that driver.properties reports.
        CaptureDevice.plugIn(app, 60186, 33412, true);
        // Without the phone permission and the overlay, MainActivity starts the Permission screen
        // instead, as MainActivityTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible. The cast holds only while
        // the manifest's launcher is MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowCaptureDevice driver = CaptureDevice.driver(MainActivity.deviceLib);
        System.out.println("launched " + launcher.getSimpleName() + ", device "
                + MainActivity.deviceLib.usbDevice.getVendorId() + ":" + MainActivity.deviceLib.usbDevice.getProductId()
                + ", init result " + activity.initResult + ", audio " + driver.properties
                + ", scaler " + driver.width + "x" + driver.height + ", capturing " + driver.capturing);

        View screen = activity.getWindow().getDecorView();
        // The GL10 and EGLConfig arguments can be null because the renderer calls only GLES20's
        // static methods.
        activity.renderer.onSurfaceCreated(null, null);
        activity.renderer.onSurfaceChanged(null, screen.getWidth(), screen.getHeight());
        // Thirty frames send the blink message twice, after the 15th frame and after the 30th.
        for (int i = 0; i < 30; i++) {
            activity.renderer.onDrawFrame(null);
        }
        // Delivers the blink messages posted to the main looper before the working text's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("frames drawn " + activity.renderer.framesDrawn + ", working text "
                + (activity.findViewById(R.id.working).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", left line " + size(activity.leftLineView) + ", right line " + size(activity.rightLineView));

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // rgba holds the last converted frame at the scaler size. duplicate reads it without
        // moving rgba's own position, and the bitmap is stretched over the whole screen before
        // rootView is drawn on top.
        Bitmap video = Bitmap.createBitmap(activity.captureWidth, activity.captureHeight, Bitmap.Config.ARGB_8888);
        video.copyPixelsFromBuffer(activity.renderer.rgba.duplicate());
        canvas.drawBitmap(video, null, new Rect(0, 0, shot.getWidth(), shot.getHeight()), null);
        activity.rootView.draw(canvas);
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target directory, so it must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    /**
     * Gives none for a line view with no drawable, otherwise its intrinsic width by height.
     */
    private static String size(ImageView line) {
        Drawable drawable = line.getDrawable();
        return drawable == null ? "none" : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }
}
