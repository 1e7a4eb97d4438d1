package com.obmedex.business.search;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class SearchBusiness {
}
