package com.component.factory;

/**
 * Holds the app's components; each part puts its fields here and AppInitializer or
 * ComponentFactory2 fills them per process.
 */
public class ComponentFactory {
}
