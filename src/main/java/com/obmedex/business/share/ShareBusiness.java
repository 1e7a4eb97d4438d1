package com.obmedex.business.share;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class ShareBusiness {
}
