package com.obmedex.business.game;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class GameBusinessService {
}
