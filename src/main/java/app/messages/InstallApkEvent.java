package app.messages;

/**
 * Read-only holder; the APK path cannot change after construction.
 */
public class InstallApkEvent {
    private String apkPath;

    public InstallApkEvent(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getApkPath() {
        return apkPath;
    }
}
