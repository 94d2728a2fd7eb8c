/*
 * Static holders for the package name, app name and version, shared across the app; the strings
 * are empty until set.
 */
package com.lanvazo.main;

/**
 * Package facts of the running product, filled by MainActivity.getPackageInfo() at start.
 */
public class MyPackageInfo {
    public static String package_name = "";
    public static String app_name = "";
    public static String version_name = "";
    public static int version_code;
}
