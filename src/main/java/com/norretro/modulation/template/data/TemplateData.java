package com.norretro.modulation.template.data;

/**
 * A template page request and where its cards are shown; cards copy these in their base init.
 */
public class TemplateData extends TemplateRequest {
    public String channel;
    public String source;
    public int pageIndex;
}
