package com.network.config;

/**
 * Anti-spider mode of the network set-up: 1 signs requests and stores response cookies; 0 (default) does neither.
 */
public class AntiSpiderConfig {

    public static int mode = 0;
}
