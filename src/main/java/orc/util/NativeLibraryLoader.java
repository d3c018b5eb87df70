package orc.util;

import java.io.File;

public class NativeLibraryLoader
{
    /** Load libname from the folder of the first class path jar named in jars, else from java.library.path */
    public static void requireNative(String jars[], String libname)
    {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry).getAbsoluteFile();
            for (String jar : jars) {
                // Only the file name is compared, and the first class path entry matching any name
                // wins.
                if (file.getName().equals(jar)) {
                    System.load(new File(file.getParentFile(), libname + ".so").getPath());
                    return;
                }
            }
        }
        // loadLibrary adds the lib prefix itself, so libcamera is passed as camera.
        System.loadLibrary(libname.replaceFirst("^lib", ""));
    }
}
