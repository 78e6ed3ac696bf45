/*
 * Loads the ixtara_drm native library on class initialization and declares two native methods
 * returning byte arrays.
 */
package co.ixtara.reader;

public abstract class Drm2
{
    static
    {
        System.loadLibrary("ixtara_drm");
    }

    public static native byte[] createIxtaraFile(String bookPath, String user, String pass, String outputDir);
    public static native byte[] createSampleFile(String bookPath, String outputDir);
}
