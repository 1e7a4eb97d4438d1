package com.component.config;

/**
 * The configuration component that AppInitializer puts into ComponentFactory in the main and the
 * download process.
 */
public class ConfigComponent {
}
