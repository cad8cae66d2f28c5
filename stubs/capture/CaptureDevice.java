/*
 * Registers a built UsbDevice, with a video interface and optionally an audio one, as attached in
 * Robolectric's shadow UsbManager, and extracts the ShadowCaptureDevice behind a library instance.
 */
package capture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.valratro.lib.VALRATRO_LIB_EM28284;

import org.robolectric.shadow.api.Shadow;

/**
 * Part of the capture-device stand-in: plugs a USB capture device into Robolectric's UsbManager, as
 * a user plugs the EM28284 into the phone, and finds the stand-in driver behind a library instance.
 */
public final class CaptureDevice {

    private CaptureDevice() {}

    /** Adds a device with a video interface and, when asked, an audio-class one. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId, boolean audio) {
        UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbInterface sound = new UsbInterface(1, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0);
        video.setEndpoints(new UsbEndpoint[0]);
        sound.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "capture", 0, 250);
        configuration.setInterfaces(audio ? new UsbInterface[] {video, sound} : new UsbInterface[] {video});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "capture", "EM28284", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, audio, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The stand-in driver behind a library instance. */
    public static ShadowCaptureDevice driver(VALRATRO_LIB_EM28284 deviceLib) {
        return Shadow.extract(deviceLib);
    }
}
