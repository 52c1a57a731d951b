package app.model;

/** A video on the device, by file path. */
public class VideoItem {
    private final String path;

    public VideoItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
