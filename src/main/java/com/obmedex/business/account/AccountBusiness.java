package com.obmedex.business.account;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class AccountBusiness {
}
