package com.norretro.modulation.template.factory;

/**
 * The factories that build cards and items by type; installed at start-up (AppInitializer).
 */
public class TemplateFactoryHolder {
    public static CardTemplateFactory cardTemplateFactory;
    public static ItemTemplateFactory itemTemplateFactory;
}
