/*
 * Wraps a native USB video capture library. The static block loads two shared libraries, the
 * constructor keeps the UsbManager and allocates fixed direct buffers, and the public native
 * methods configure and start capture. readFrame has the native side fill a direct buffer with YUV
 * data and copies it into a caller's array. release stops further reads, waits, and closes the
 * native side and the USB connection. readFrame and release coordinate through the static
 * bufferLock and the closing flag.
 */
package com.valratro.lib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;

public class VALRATRO_LIB_EM28284 
{
	static 
	{
		System.loadLibrary ("usb1.0");
		System.loadLibrary ("eMPIAdev");
	}

	private static Object stateLock = new Object();
	/**
	 * Static, so one lock orders native reads and release across every instance.
	 */
	private static Object bufferLock = new Object();

	public UsbManager		usbManager = null;
	public UsbDevice		usbDevice = null;
	public UsbDeviceConnection	usbConnection = null;
	public int			audioInterface = 0;
	
	public static boolean debugLogging = false;

	private ByteBuffer bulkBuffer = null;
	
	private ByteBuffer timestampBuffer = null;
	
	private ByteBuffer countBuffer = null;
	
	private ByteBuffer lineBuffer = null;
	
	private ByteBuffer infoBuffer = null;
	
	private ByteBuffer statusBuffer = null;
	
	private ByteBuffer yuvBuffer = null;
	
	private ByteBuffer frameBuffer = null;
	/**
	 * Set by release and never cleared in this class, so once an instance is released it stops
	 * reading for good.
	 */
	private boolean closing = false;
	
	private boolean initialized = false;

	public int state = 0;
	
	private long counters [] = new long [3];
	
	private long timings [] = new long [2];
	
	public VALRATRO_LIB_EM28284 (UsbManager manager)
	{
		usbManager = manager;
		
		int bufSize = 1000000;
		bulkBuffer = ByteBuffer.allocateDirect(bufSize);

		timestampBuffer = ByteBuffer.allocateDirect(4 * 2);

		countBuffer = ByteBuffer.allocateDirect(4);
		
		bufSize = 1920;
		lineBuffer = ByteBuffer.allocateDirect(bufSize);

		infoBuffer = ByteBuffer.allocateDirect(4 * 2);
		
		statusBuffer = ByteBuffer.allocateDirect(4);
		
		yuvBuffer = ByteBuffer.allocateDirect(846000);
		// Direct buffer of 1296 times 640, which is 829,440 bytes, that the native frame read
		// fills and readFrame copies from.
		frameBuffer = ByteBuffer.allocateDirect(1296 * 640);
	}
	
	public final int readFrame (byte databuf [])
	{
		int recBytes = 0;
	
		// The closing flag is read and the native read made under bufferLock, so release() waits
		// for a read in flight, and once it has set the flag, later reads return 0 without calling
		// into the native side.
		synchronized (bufferLock)
		{
			if (closing)
			{
				frameBuffer.clear();

				return 0;
			}
	
			recBytes = eMPIAdev_get_yuv_data_via_direct_buffer (frameBuffer);
		}

		// If the caller's array is too small, the frame is dropped: the buffer is cleared and 0 is
		// returned, the same value as when closing.
		if (databuf.length < recBytes)
		{
			frameBuffer.clear();

			return 0;
		}

		// Copies recBytes bytes from the buffer's current position, and the clear after it resets
		// position and limit for the next read.
		frameBuffer.get(databuf, 0, recBytes);

		frameBuffer.clear();

		return recBytes;
	}

	public final boolean release()
	{
		synchronized (bufferLock)
		{
			closing = true;
		}

		try
		{
			// Setting the flag above waited for a readFrame in flight to leave the native side;
			// the one-second pause then comes before it is closed.
			Thread.sleep (1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		eMPIAdev_close();
		
		if (usbManager != null)
		{
			usbManager = null;
		}

		if (usbConnection != null)
		{

			// The connection is closed only after the native close above, and the field is then
			// nulled so a second release skips this step.
			usbConnection.close();

			usbConnection = null;
		}
		
		return true;
	}
	
	public native int  eMPIAdev_init                         (int                     file_descriptor,
	                                                     int                     properties);

	public native int  eMPIAdev_capture_start                ();

	private native int  eMPIAdev_close                        ();

	public native int  eMPIAdev_set_video_standard           (int                   standard);

	public native int  eMPIAdev_set_input_source             (int                  source);

	public native int  eMPIAdev_setup_scaler                 (int                    width,
	                                                     int                    height);

	private native int  eMPIAdev_get_yuv_data_via_direct_buffer (Object/*ByteBuffer*/ 	mbb);
}
