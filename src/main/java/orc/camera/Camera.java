/*
 * Wraps a native camera driver behind an object that holds the integer handle returned by
 * camera_open in ref and passes it to a native call in every instance method, each under the
 * object's lock. makeCamera keeps probing a fixed list of device paths until one opens. capture
 * has the driver write pixels straight into the int array behind a BufferedImage, and replaces the
 * image when its size no longer matches the camera's. close sets ref back to -1, and later calls
 * still pass that value to the native side.
 */
package orc.camera;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

import orc.util.NativeLibraryLoader;

public class Camera
{
    /**
     * White balance modes, passed as the mode argument of camera_set_white_balance; WB_MANUAL is
     * the one setWhiteBalanceManual sends along with explicit red and blue gains.
     */
    public static final int WB_INDOOR = 0;
    public static final int WB_OUTDOOR = 1;
    public static final int WB_FLOURESCENT = 2;
    public static final int WB_MANUAL = 3;
    public static final int WB_AUTO = 4;

    /** Open a camera device */
    protected static native int camera_open(String devname);
    /** Close a camera device */
    protected static native void camera_close(int ref);
    /** Capture a frame into an integer pixel array */
    protected static native void camera_capture(int ref, int[] buf);
    /** Set capture settings (width, height, and fps) */
    protected static native void camera_set_capture_settings(int ref, int width, int height, int fps);

    protected static native int camera_get_width(int ref);
    protected static native int camera_get_height(int ref);
    protected static native int camera_get_fps(int ref);

    protected static native void camera_set_white_balance(int ref, int mode, int red, int blue);
    protected static native int camera_get_white_balance(int ref, int channel);

    protected static native void camera_set_led(int ref, int on, int off);
    protected static native int camera_get_led_on(int ref);
    protected static native int camera_get_led_off(int ref);

    protected static native void camera_set_quality(int ref, int value);
    protected static native int camera_get_quality(int ref);

    protected static native void camera_set_contour(int ref, int value);
    protected static native int camera_get_contour(int ref);

    protected static native void camera_set_backlight(int ref, int value);
    protected static native int camera_get_backlight(int ref);

    protected static native void camera_set_flicker(int ref, int value);
    protected static native int camera_get_flicker(int ref);

    protected static native void camera_set_noisereduction(int ref, int value);
    protected static native int camera_get_noisereduction(int ref);

    protected static native void camera_set_gain(int ref, int value);
    protected static native int camera_get_gain(int ref);

    protected static native void camera_set_shutter(int ref, int value);

    /** Convert an array of integer pixels from RGB to HSV */
    protected static native void rgb_to_hsv(int[] pixels, int width, int height);
    /** Convert an array of integer pixels from RGB to RGV */
    protected static native void rgb_to_rgv(int[] pixels, int width, int height);
    /** Reduce an array of pixels to the given single channel */
    protected static native void channel_select(int[] pixels, int width, int height, int channel);

    protected static native void camera_set_user(int ref);
    protected static native void camera_get_user(int ref);
    protected static native void camera_get_factory(int ref);

    /**
     * Returns only once a device opens, looping forever otherwise; any exception from the
     * constructor is swallowed, so a failure is never reported to the caller.
     */
    public static Camera makeCamera()
    {
        String devs[] = { "/dev/video", "/dev/video0", "/dev/video1" };
        int tries = 0;
        for (;;) {
            try {
                Camera cam = new Camera(devs[tries]);
                return cam;
            } catch (Exception ex) {}
            tries++;
            // tries steps 0, 1, 2 across the three paths; at 3 it equals devs.length, so it resets
            // to 0 and waits 500 ms before the next full pass, with interrupts ignored.
            if (tries == devs.length) {
                tries = 0;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex2) {}
            }
        }
    }

    /**
     * Native handle for the open device; -1 means none. The constructor throws on a negative
     * handle, so a constructed Camera starts with ref of zero or more.
     */
    protected int ref = -1;

    public Camera(String devname) throws IOException
    {
        // Runs before camera_open because every native method in this class needs the library
        // loaded first; it is called again for each new Camera.
        NativeLibraryLoader.requireNative(new String[]{"orc.jar", "camera.jar"}, "libcamera");
        ref = camera_open(devname);
        if (ref < 0)
            throw new IOException("Unable to connect to camera " + devname);
    }

    /**
     * Later calls on this object pass -1 to the native layer, so the object should not be used
     * after closing.
     */
    public synchronized void close()
    {
        camera_close(ref);
        ref = -1;
    }

    /**
     * TYPE_INT_RGB gives a raster backed by a DataBufferInt, which the cast in capture relies on;
     * the size is read from the driver at call time.
     */
    public synchronized BufferedImage createImage()
    {
        int width = camera_get_width(ref);
        int height = camera_get_height(ref);
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        return bi;
    }

    public BufferedImage capture()
    {
        return capture(null);
    }

    /**
     * Reuses the caller's image when its size matches; callers must use the returned image, since
     * it may be a new one. A supplied image must be backed by DataBufferInt, or the cast throws
     * ClassCastException.
     */
    public BufferedImage capture(BufferedImage image)
    {
        // Yields before taking the lock, giving other threads waiting on this camera a chance to
        // run between captures.
        Thread.yield();
        synchronized (this) {
            if (image == null)
                image = createImage();
            // The capture size can change through setCaptureSettings; for example, a 640x480 image
            // passed in after switching to 320x240 is replaced by a new 320x240 image.
            if (image.getWidth(null) != getWidth() ||
                image.getHeight(null) != getHeight())
                image = createImage();
            DataBufferInt dbuf = (DataBufferInt) image.getRaster().getDataBuffer();
            int[] buf = dbuf.getData();
            // The native call fills buf in place, so the image already holds the frame when the
            // lock is released.
            camera_capture(ref, buf);
        }
        return image;
    }

    /**
     * Prints before and after the native call, so a hang in the driver shows up as a missing
     * "done".
     */
    public synchronized void setCaptureSettings(int width, int height, int fps)
    {
        System.out.println("setting resolution "+width+"x"+height+"@"+fps);
        camera_set_capture_settings(ref, width, height, fps);
        System.out.println("done");
    }

    public synchronized int getWidth()
    {
        return camera_get_width(ref);
    }

    public synchronized int getHeight()
    {
        return camera_get_height(ref);
    }


    public synchronized int getFps()
    {
        return camera_get_fps(ref);
    }

    // Indoor, outdoor, fluorescent, manual, auto
    public synchronized void setWhiteBalanceMode(int mode)
    {
        camera_set_white_balance(ref, mode, 0, 0);
    }

    /**
     * Channel 0 of camera_get_white_balance is the mode, 1 the red gain and 2 the blue gain.
     */
    public synchronized int getWhiteBalanceMode()
    {
        return camera_get_white_balance(ref, 0);
    }

    public synchronized int getWhiteBalanceRed()
    {
        return camera_get_white_balance(ref, 1);
    }

    public synchronized int getWhiteBalanceBlue()
    {
        return camera_get_white_balance(ref, 2);
    }

    /**
     * Sets the mode and both gains in one call; setWhiteBalanceMode passes 0 for both gains
     * instead.
     */
    public synchronized void setWhiteBalanceManual(int red, int blue)
    {
        camera_set_white_balance(ref, WB_MANUAL, red, blue);
    }

    public synchronized void setLed(int on, int off)
    {
        camera_set_led(ref, on, off);
    }

    public synchronized int getLedOn()
    {
        return camera_get_led_on(ref);
    }

    public synchronized int getLedOff()
    {
        return camera_get_led_off(ref);
    }

    public synchronized void getFactory()
    {
        camera_get_factory(ref);
    }

    public synchronized void getUser()
    {
        camera_get_user(ref);
    }

    public synchronized void setUser()
    {
        camera_set_user(ref);
    }

    public synchronized void setQuality(int value)
    {
        camera_set_quality(ref, value);
    }

    public synchronized int getQuality()
    {
        return camera_get_quality(ref);
    }

    public synchronized void setContour(int value)
    {
        camera_set_contour(ref, value);
    }

    public synchronized int getContour()
    {
        return camera_get_contour(ref);
    }

    /**
     * The boolean is sent as 1 or 0; the getter below treats any nonzero reading as true.
     */
    public synchronized void setBacklightCompensation(boolean value)
    {
        camera_set_backlight(ref, value ? 1 : 0);
    }

    public synchronized boolean getBacklightCompensation()
    {
        return camera_get_backlight(ref) != 0;
    }

    public synchronized void setFlicker(boolean v)
    {
        camera_set_flicker(ref, v ? 1 : 0);
    }

    /**
     * Any nonzero reading from the driver counts as flicker setting on.
     */
    public synchronized boolean getFlicker()
    {
        return camera_get_flicker(ref) != 0;
    }

    public synchronized void setNoiseReduction(int v)
    {
        camera_set_noisereduction(ref, v);
    }

    public synchronized int getNoiseReduction()
    {
        return camera_get_noisereduction(ref);
    }

    public synchronized void setGain(int v)
    {
        camera_set_gain(ref, v);
    }

    public synchronized int getGain()
    {
        return camera_get_gain(ref);
    }

    /**
     * Write-only: no native getter for the shutter value is declared here.
     */
    public synchronized void setShutter(int v)
    {
        camera_set_shutter(ref, v);
    }
}
