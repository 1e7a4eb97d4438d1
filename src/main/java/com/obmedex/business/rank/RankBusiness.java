package com.obmedex.business.rank;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class RankBusiness {
}
