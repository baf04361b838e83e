/*
 * Holds station settings as public static mutable strings, such as the station name that the
 * playback service shows in its notification.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

public class Info {

    public static String StationName = "DemoWaveFm";
    public static String StationURL = "http://stream.example:8178/stream";
    public static String WebviewURL = "";
    public static String GooglePlayURL = "";
    public static String EmailSubject = "";
    public static String EmailId = "";
    public static String MobileNo = "+39";

    public static String metaDataNoti = "";
}
