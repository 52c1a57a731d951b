package permission;

/** A runtime permission and whether it has been granted. */
public class PermissionState {
    private final String permission;
    private boolean granted;

    public PermissionState(String permission, boolean granted) {
        this.permission = permission;
        this.granted = granted;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
