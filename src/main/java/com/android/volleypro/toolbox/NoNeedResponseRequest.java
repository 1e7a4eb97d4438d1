package com.android.volleypro.toolbox;

/**
 * Marks a fire-and-forget request: VolleyBasicNetwork reads no body and answers 304 whatever the server sent.
 */
public interface NoNeedResponseRequest {
}
