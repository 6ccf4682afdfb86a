package com.fr.io.monitor;

/**
 * Told by a ResourceAlterationObserver what changed in its directory during one check.
 */
public interface ResourceAlterationListener {

    void onStart(ResourceAlterationObserver observer);

    void onDirectoryCreate(String path);

    void onDirectoryChange(String path);

    void onDirectoryDelete(String path);

    void onFileCreate(String path);

    void onFileChange(String path);

    void onFileDelete(String path);

    void onStop(ResourceAlterationObserver observer);
}
