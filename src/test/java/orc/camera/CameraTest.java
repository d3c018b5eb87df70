/*
 * Exercises Camera against scene files rather than real hardware: each test writes a binary PPM
 * under the CAMERA_ROOT directory at the same path it then hands to Camera. It then checks
 * captured pixels, capture resizing, device discovery, saved control settings and the static pixel
 * conversions.
 */
package orc.camera;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import orc.util.NativeLibraryLoader;
import org.junit.Test;

public class CameraTest
{
    /** Write a binary PPM scene of 0xRRGGBB pixels at CAMERA_ROOT + name */
    static void scene(String name, int width, int height, int pixels[]) throws IOException
    {
        // If CAMERA_ROOT is unset, getenv gives null and the path starts with the text "null".
        File file = new File(System.getenv("CAMERA_ROOT") + name);
        // Creates the folders a nested name such as /dev/video1 needs.
        file.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // P6 header with magic, width, height and maximum sample 255, followed by raw RGB bytes.
        out.write(("P6 " + width + " " + height + " 255\n").getBytes());
        for (int p : pixels) {
            // write(int) keeps only the low eight bits, so 0x123456 is written as 0x12, 0x34,
            // 0x56.
            out.write(p >> 16);
            out.write(p >> 8);
            out.write(p);
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    static int[] pixels(BufferedImage image)
    {
        // Assumes an int-backed raster and returns its backing array, so rows come out flattened
        // in order.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Test
    public void captureGivesTheSceneAtTheCaptureSize() throws IOException
    {
        int r = 0xff0000, g = 0x00ff00, b = 0x0000ff, x = 0x123456;
        scene("/scene.ppm", 2, 2, new int[]{ r, g, b, x });
        Camera cam = new Camera("/scene.ppm");
        BufferedImage image = cam.capture();
        assertArrayEquals(new int[]{ r, g, b, x }, pixels(image));
        cam.setCaptureSettings(4, 2, 15);
        // At 4x2 each source pixel appears twice across, so the row r,g becomes r,r,g,g.
        image = cam.capture(image);
        assertEquals(4, image.getWidth());
        assertArrayEquals(new int[]{ r, r, g, g, b, b, x, x }, pixels(image));
        cam.close();
    }

    @Test(expected = IOException.class)
    public void missingDeviceThrows() throws IOException
    {
        new Camera("/missing.ppm");
    }

    /**
     * Fails if finding the camera takes more than ten seconds.
     */
    @Test(timeout = 10000)
    public void makeCameraFindsVideo1() throws IOException
    {
        scene("/dev/video1", 1, 1, new int[]{ 0x808080 });
        Camera cam = Camera.makeCamera();
        assertArrayEquals(new int[]{ 0x808080 }, pixels(cam.capture()));
        cam.close();
    }

    @Test
    public void controlsKeepManualGainsAndUserSettings() throws IOException
    {
        scene("/controls.ppm", 1, 1, new int[]{ 0 });
        Camera cam = new Camera("/controls.ppm");
        cam.setWhiteBalanceManual(10, 20);
        cam.setWhiteBalanceMode(Camera.WB_OUTDOOR);
        cam.setLed(1, 2);
        cam.setGain(5);
        cam.setBacklightCompensation(true);
        // setUser comes after the changes so the values it stores are these; the factory defaults
        // read back next differ from them.
        cam.setUser();
        cam.getFactory();
        assertEquals(Camera.WB_AUTO, cam.getWhiteBalanceMode());
        assertEquals(0, cam.getWhiteBalanceRed());
        assertEquals(0, cam.getLedOff());
        assertEquals(0, cam.getGain());
        assertFalse(cam.getBacklightCompensation());
        cam.getUser();
        assertEquals(Camera.WB_OUTDOOR, cam.getWhiteBalanceMode());
        assertEquals(10, cam.getWhiteBalanceRed());
        assertEquals(20, cam.getWhiteBalanceBlue());
        assertEquals(2, cam.getLedOff());
        assertEquals(5, cam.getGain());
        assertTrue(cam.getBacklightCompensation());
        cam.close();
    }

    @Test
    public void pixelConversions()
    {
        // Loads libcamera beside orc.jar or camera.jar, else "camera" from java.library.path; the
        // static conversions need it with no Camera open.
        NativeLibraryLoader.requireNative(new String[]{"orc.jar", "camera.jar"}, "libcamera");
        int hsv[] = { 0xff0000, 0x00ff00, 0x0000ff, 0x802040 };
        Camera.rgb_to_hsv(hsv, 4, 1);
        // Hue sits in the top byte, then saturation, then value, so pure red is 0x00ffff and green
        // is one third round at 0x55.
        assertArrayEquals(new int[]{ 0x00ffff, 0x55ffff, 0xabffff, 0xf2bf80 }, hsv);
        int rgv[] = { 0x804020, 0 };
        Camera.rgb_to_rgv(rgv, 2, 1);
        assertArrayEquals(new int[]{ 0x914880, 0 }, rgv);
        int grey[] = { 0x123456 };
        // Channel 1 is green, so 0x34 fills all three bytes.
        Camera.channel_select(grey, 1, 1, 1);
        assertArrayEquals(new int[]{ 0x343434 }, grey);
    }
}
