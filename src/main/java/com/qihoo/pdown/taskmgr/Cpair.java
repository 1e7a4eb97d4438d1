/*
 * Holds one string key and its string value.
 */
package com.qihoo.pdown.taskmgr;

class Cpair {
    String Key;
    String Value;
}
