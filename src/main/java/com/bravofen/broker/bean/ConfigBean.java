/*
 * Two shared string key constants, used by callers instead of literal keys.
 */
package com.bravofen.broker.bean;

public class ConfigBean {

    public static final String CONFIG_CITY = "config_ctiy";

    public static final String SLIDESHOW = "slideshow";
}
