package com.coloros.oppoguardelf;

/**
 * Constants shared by the guard-elf parts.
 */
public class OppoGuardElfConstants {
    /**
     * Directory of the app's own config files, such as smartdoze.xml.
     */
    public static final String XMLPATH = "/data/oppo/coloros/oppoguardelf";
}
