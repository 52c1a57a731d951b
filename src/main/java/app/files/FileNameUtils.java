package app.files;

/** File name helpers. */
public class FileNameUtils {

    /** The text after the file name's last dot, or "" when it has none. */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        return path.substring(dot + 1);
    }
}
