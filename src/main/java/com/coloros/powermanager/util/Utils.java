package com.coloros.powermanager.util;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {
}
