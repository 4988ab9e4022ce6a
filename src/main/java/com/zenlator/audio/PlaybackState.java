/*
 * Holds process-wide playback state as static fields: the current file name, queue positions,
 * server rotation and the download queue. AyahPlayer enqueues each download by full MP3 path and
 * later checks findQueued so a file being fetched is not requested twice.
 */
package com.zenlator.audio;

import java.util.ArrayList;

/**
 * Shared static state for playback: current file, queue position, server
 * rotation and the download queue.
 */
public class PlaybackState {

    public static int currentIndex;
    public static int previousIndex;

    // Modes passed to AudioSettings.setMode.
    public static int modeNone = 0;
    public static int modeFirst = 2;
    public static int modeSecond = 1;
    public static int modeThird = 3;

    /**
     * Compared against both bare file names and full paths; an empty string means nothing is
     * current.
     */
    public static String currentFile = "";
    public static String currentFileAlt = "";
    
    public static boolean changed = false;
    
    /**
     * -1 means no ayah, so the next request always loads.
     */
    public static int savedAyahId = -1;
    /**
     * Rotates from 1 to 10.
     */
    public static int serverIndex = 1;
    public static String serverKey = "";
    
    public static int noAyah = -1;
    public static int defaultServer = 1;
    
    public static String lastFile = "";
    
    public static ArrayList<DownloadEntry> queue = new ArrayList<DownloadEntry>();
    public static AudioDownloader activeDownloader;

    public static void enqueue(AudioDownloader task, String url) {
        DownloadEntry request = new DownloadEntry();
        request.task = task;
        request.url = url;
        queue.add(request);
    }

    /**
     * Removes every entry for the path.
     */
    public static void dequeue(String url) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).url.equals(url)) {
                // Stepping i back keeps the entry that moved into the removed slot from being
                // skipped.
                queue.remove(i--);
            }
        }
    }

    /**
     * On a match, the downloader of the last matching entry becomes activeDownloader.
     */
    public static boolean findQueued(String url) {
        boolean found = false;

        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).url.equals(url)) {
                found = true;
                activeDownloader = queue.get(i).task;
            }
        }

        return found;
    }
}
