package com.obmedex.business.feedback;

/**
 * Held by ComponentFactory; AppInitializer creates it in the main process.
 */
public class FeedbackBusiness {
}
