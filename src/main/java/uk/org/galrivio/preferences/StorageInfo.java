package uk.org.galrivio.preferences;

/**
 * One storage location offered in the settings: the text shown and the folder it stands for.
 */
public class StorageInfo {
    public String label;
    public String path;
}
