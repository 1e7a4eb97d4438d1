package com.norretro.modulation.template.data;

/**
 * Reply state of a template page request, copied from the page root by TemplateFactory.
 */
public class TemplateRequest {
    public int errno;
    public String errmsg;
    public int endState;
    public boolean fromHistory;
}
