package app.boomerang;

/** App-wide settings. */
public class AppConfig {
    /** Layout mode of the premium offers (0 by default). */
    public static int mode = 0;
    /** Address of EditorFragment's connectivity probe; tests point it at a loopback server. */
    public static String connectivityUrl = "https://www.google.com/";
}
