package com.component.config;

/**
 * The component that AppInitializer creates last (and initComponentB replaces).
 */
public class LazyComponent {
}
