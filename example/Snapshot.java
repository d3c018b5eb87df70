import java.io.File;
import javax.imageio.ImageIO;

import orc.camera.Camera;

/** Capture one 320x240 frame from the camera at args[0] into the PNG file args[1] */
public class Snapshot
{
    public static void main(String args[]) throws Exception
    {
        Camera cam = new Camera(args[0]);
        // The capture size is set before capture, so the frame written is 320x240.
        cam.setCaptureSettings(320, 240, 15);
        ImageIO.write(cam.capture(), "png", new File(args[1]));
        cam.close();
    }
}
