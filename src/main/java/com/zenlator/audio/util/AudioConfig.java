package com.zenlator.audio.util;

/**
 * Recitation audio settings. An audio URL is "http://q" + server number + serverSuffix (reciters)
 * or serverSuffixAlt (spoken translations), then "/" + folder + "/" + file.
 */
public class AudioConfig {
    public static String defaultSource = "Pause";
    public static String serverSuffix = ".audio.quranaya.example/Script";
    public static String serverSuffixAlt = ".audio.quranaya.example/Translation";
}
