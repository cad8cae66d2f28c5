/*
 * Records each setting the library passes in. capture_start succeeds only after init got a
 * non-negative descriptor and the scaler got a positive size. A read while capturing sleeps
 * readMillis, throws if closed meanwhile, writes width*height*2 bytes and returns that count;
 * otherwise it returns 0.
 */
package capture;

import com.valratro.lib.VALRATRO_LIB_EM28284;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the EM28284 capture device and its native driver (usb1.0, eMPIAdev), which can't be
 * had here: a Robolectric shadow of VALRATRO_LIB_EM28284's native methods that acts as the device.
 * robolectric.properties names it. While capturing, each read writes one YUYV 4:2:2 frame of colour
 * bars, two bytes a pixel at the scaler size, that move one step a frame.
 */
@Implements(VALRATRO_LIB_EM28284.class)
public class ShadowCaptureDevice {

    // Y, U, V of white, yellow, cyan, green, magenta, red, blue and black bars.
    private static final int[][] BARS = {
            {235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};

    public int fileDescriptor = -1;
    public int properties = -1;
    public int inputSource = -1;
    public int videoStandard = -1;
    public int width;
    public int height;
    public volatile boolean capturing;
    public int framesSent;
    /** How long a read takes, as on a slow device. */
    public long readMillis;

    @Implementation
    protected int eMPIAdev_init(int fileDescriptor, int properties) {
        if (fileDescriptor < 0) {
            return -1;
        }
        this.fileDescriptor = fileDescriptor;
        this.properties = properties;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_set_input_source(int source) {
        inputSource = source;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_set_video_standard(int standard) {
        videoStandard = standard;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_setup_scaler(int width, int height) {
        this.width = width;
        this.height = height;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_capture_start() {
        if (fileDescriptor < 0 || width <= 0 || height <= 0) {
            return -1;
        }
        capturing = true;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_close() {
        capturing = false;
        return 0;
    }

    @Implementation
    protected int eMPIAdev_get_yuv_data_via_direct_buffer(Object mbb) {
        if (!capturing) {
            return 0;
        }
        try {
            Thread.sleep(readMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!capturing) {
            throw new IllegalStateException("device closed during a read");
        }
        ByteBuffer buffer = (ByteBuffer) mbb;
        int count = width * height * 2;
        for (int i = 0; i < count; i += 4) {
            int x = (i / 2) % width;
            int[] bar = BARS[(x * BARS.length / width + framesSent) % BARS.length];
            buffer.put(i, (byte) bar[0]).put(i + 1, (byte) bar[1]).put(i + 2, (byte) bar[0]).put(i + 3, (byte) bar[2]);
        }
        framesSent++;
        return count;
    }
}
