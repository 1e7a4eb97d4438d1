package com.component.factory;

/**
 * Creates the per-process components that the parts read from ComponentFactory.
 */
public class ComponentFactory2 {

    public void initMainProcess() {
    }

    public void initDownloadProcess() {
    }
}
