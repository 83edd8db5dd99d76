package com.elmevia.model;

/**
 * Server addresses and the tabs that the settings give. The host is a setting: the system
 * property gdej.server, by default the backend stand-in on this machine.
 */
public class Configs {
    private static final String SERVER = System.getProperty("gdej.server", "http://127.0.0.1:8089/");

    public static String ServerUrl = SERVER + "platform/";
    public static String CASServer = SERVER + "cas/";
    public static String NewServerUrl = SERVER + "teach/";
    public static String DormUrl = SERVER + "dorm/";
    public static String MallUrl = SERVER + "mall/";
    public static String ClientCode = "gdej-android";

    public static String[] mTabCode = {};
    public static String[] mTabNames = {};
    public static String[] mTabImgs = {};
    public static String[] mTabImgsSeleted = {};
}
