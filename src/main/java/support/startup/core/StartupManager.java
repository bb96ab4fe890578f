package support.startup.core;

/**
 * Process start-up hook called once from the Application's onCreate. The player registers no
 * start-up components, so initialize has nothing to run.
 */
public final class StartupManager {
    private static final StartupManager instance = new StartupManager();

    private StartupManager() {
    }

    public static StartupManager getInstance() {
        return instance;
    }

    public void initialize() {
        // No start-up components are registered.
    }
}
