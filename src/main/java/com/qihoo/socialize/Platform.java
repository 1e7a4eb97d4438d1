package com.qihoo.socialize;

/**
 * A sign-in platform's configuration, known by its name.
 */
public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
