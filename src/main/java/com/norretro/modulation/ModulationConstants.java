package com.norretro.modulation;

public class ModulationConstants {
    /** Query keys of a paged list URL that are replaced for each page. */
    public static final String[] PAGE_PARAMS = {"page"};
}
