package com.qihoo360.accounts.ui.model;

/**
 * Stand-in for the account SDK's country (the account SDK is not available): name, dialling
 * code and the pattern a phone number there matches.
 */
public class Country {
    private final String name;
    private final String code;
    private final String pattern;

    public Country(String name, String code, String pattern) {
        this.name = name;
        this.code = code;
        this.pattern = pattern;
    }

    public String getCountryName() {
        return name;
    }

    public String getCountryCode() {
        return code;
    }

    public String getPattern() {
        return pattern;
    }
}
