/*
 * Gives an empty body to each of the eight ResourceAlterationListener callbacks, so a subclass
 * overrides only the events it handles, including the start and stop of a check, and the others do
 * nothing.
 */
package com.fr.io.monitor;

/**
 * A listener that ignores everything; subclasses take what they need.
 */
public class BaseResourceAlterationListener implements ResourceAlterationListener {

    @Override
    public void onStart(ResourceAlterationObserver observer) {
    }

    @Override
    public void onDirectoryCreate(String path) {
    }

    @Override
    public void onDirectoryChange(String path) {
    }

    @Override
    public void onDirectoryDelete(String path) {
    }

    @Override
    public void onFileCreate(String path) {
    }

    @Override
    public void onFileChange(String path) {
    }

    @Override
    public void onFileDelete(String path) {
    }

    @Override
    public void onStop(ResourceAlterationObserver observer) {
    }
}
