/*
 * Static helpers and app-wide state kept in static fields. appContext must be set before
 * getContext, the PrefsHelper calls, the asset check or the network check run. computeRange and
 * tryAdvance work as a pair: computeRange stores the range ends in AudioSettings lastPosition and
 * lastPage. tryAdvance then compares lastPage with PlaybackState to choose the next ayah id and
 * schedule controller.autoPlay. getStoragePaths reads vold.fstab and /proc/mounts line by line
 * through two regex parsers and removes duplicate paths; the remaining methods are standalone
 * checks and conversions.
 */
package com.zenlator.audio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import net.lingala.zip4j.core.ZipFile;
import com.zenlator.audio.AudioSettings;
import com.zenlator.audio.PlaybackState;
import com.zenlator.libquran.Cache1;
import com.zenlator.quranaya.MainActivity;
import com.zenlator.quranaya.PlayerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Receives onAutoPause and autoPlay from tryAdvance, so it must be set before that runs.
     */
    public static PlayerListener controller;
    public static String lastTag = "";
    static String[] cachedNames = null;
    /**
     * Defaults used by hasTranslationOnly when the RECITER or TRANSLATION preference is missing.
     */
    static String defaultReciter = "As-Sudays-Shraym";
    static String defaultTranslation = "English-Pickthal";

    public static Activity activity;
    public static String language = Locale.getDefault().getLanguage();
    public static boolean sdCardChecked = false;
    public static boolean downloadInProgress = false;
    public static boolean translationPresent = false;
    public static boolean reciterPresent = false;
    public static boolean autoAdvance = false;
    static int[] juzStarts = {1, 149, 260, 386, 517, 641, 751, 900, 1042, 1201, 1328, 1479,
            1649, 1803, 2030, 2215, 2484, 2674, 2876, 3215, 3386, 3564, 3733, 4090, 4265, 4511, 4706, 5105, 5242, 5673};
    private static ArrayList<String> storagePathCache = null;
    public static Context appContext;
    /**
     * Computes the length of the playing range and stores its ends; mode 1 bases the range on the
     * index before the current one. Only range type 0 sets start and end from the Cache1 tables.
     * Any other type leaves both at 0, so the method returns 2 and stores 0 as lastPage and
     * lastPosition. For example, start 10 and end 16 give a range of 6 and a result of 8, which is
     * also saved as RANGE.
     */
    public static int computeRange(int mode) {

        int rangeType = PrefsHelper.getIntPref("range_type_v2", 3);

        int pos = AudioSettings.getInstance().getPlayIndex();

        if (mode == 1)
            pos--;
        int sn = Cache1.ArrQuran(pos, 1);
        int myPos = Cache1.ArrSuraRoukh(sn - 1) - 1;
        int start = 0;
        int end = 0;
        int propNAyah = PrefsHelper.getIntPref("REPEAT", 0);

        // A negative count is reloaded from the REPEAT preference, which resets tryAdvance's
        // decrements below zero.
        if ((PlaybackState.noAyah < 0)) {
            PlaybackState.noAyah = propNAyah;
        }

        if (rangeType == 0) {

            AudioSettings.getInstance().debugMode = true;
            start = Cache1.ArrRoukh(myPos) - 1;
            end = Cache1.ArrSuraRoukh(sn + 1 - 1) - 1;
            end = Cache1.ArrRoukh(end) - 2;
        }

        int selectAyahId = pos - start;

        int range = end - start;

        AudioSettings.getInstance().lastPage = end;
        AudioSettings.getInstance().lastPosition = start;
        PrefsHelper.putIntPref("RANGE", range + 2);

        return range + 2;

    }

    // 1 if the translation is on external storage, 2 if it is in the assets, 0 otherwise
    public static int getTranslationStatus(String name) {

        String fullPath = "Translation/" + name + "/i.bin";

        AssetManager assets = getContext().getResources().getAssets();
        InputStream is = null;
        String filesPath = MainActivity.filesPath + "/" + fullPath;
        File fileTrans = new File(filesPath);
        // A file under filesPath takes precedence over a copy in the assets.
        if (fileTrans.exists()) {
            // sdcard
            return 1;
        }

        // assets.open throws when the asset is missing, which yields 0.
        try {
            is = assets.open(fullPath);
            if (is != null)
                return 2;// zip
            return 0;
        } catch (IOException ioe) {
            return 0;
        } finally {

            // Runs after either return, so the asset stream is closed even when the result is 2.
            try {
                if (is != null)
                    is.close();
            } catch (IOException ioe) {

            }
        }
    }

    /**
     * Unpacks the zip at file into filesPath/Translation/name/ and returns 1, or 0 if any
     * exception is thrown.
     */
    public static int extractTranslation(String file, String name, String filesPath) {
        boolean extractSuccess = true;
        try {
            ZipFile z = new ZipFile(file);
            z.extractAll(filesPath + "/Translation/" + name + "/");
        } catch (Exception ae) {
            extractSuccess = false;
        }
        if (extractSuccess) {
            return 1;
        } else {
            return 0;
        }
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Reads the file line by line; vold true sends each line to parseMountLine and false sends it
     * to parseVoldLine. A read error stops at that line and keeps what was found so far. The
     * primary external storage directory is always appended last, so the list is never empty.
     */
    public static ArrayList<String> readMountPoints(File file, boolean vold) {
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader buffered_reader = null;
        try {
            buffered_reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;

            while ((line = buffered_reader.readLine()) != null) {
                HashSet<String> tempList;
                if (vold)
                    // using 'vold.fstab'
                    tempList = parseMountLine(line);
                else
                    // using 'mounts' file (ex. /proc/mounts on linux)
                    tempList = parseVoldLine(line);
                if (tempList != null)
                    list.addAll(tempList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                buffered_reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        return list;
    }

    /**
     * Removes later copies in place, keeping each first occurrence. j steps back after a removal
     * so the element shifted into slot j is checked too; for example, [a, b, a, a] becomes [a, b].
     */
    private static ArrayList<String> removeDuplicates(ArrayList<String> list) {
        try {
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    if (list.get(i).equals(list.get(j))) {
                        list.remove(j);
                        j--;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * True when the package manager finds the name, false when it throws NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps a delay setting to milliseconds: 0 gives none, 1 gives half of AudioSettings
     * getAyahNumber and 2 gives all of it. Values 3 to 6 give 1000 to 4000, and anything else
     * gives 0. For example, with an ayah number of 5000, code 1 gives 2500.
     */
    public static int getDelayMillis(int delay) {
        int mDelay = AudioSettings.getInstance().getAyahNumber();
        switch (delay) {
            case 0:
                mDelay = 0;
                break;
            case 1:
                mDelay = mDelay / 2;
                break;
            case 2:
                mDelay = mDelay;
                break;
            case 3:
                mDelay = 1000;
                break;
            case 4:
                mDelay = 2000;
                break;
            case 5:
                mDelay = 3000;
                break;
            case 6:
                mDelay = 4000;
                break;
            default:
                mDelay = 0;
                break;
        }

        return mDelay;
    }

    /**
     * Returns the MD5 of text as 32 lowercase hex characters, or an empty string if hashing
     * throws. The bytes come from the platform default charset.
     */
    public final static String md5Hex(String text) {
        String value = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                String pt = Integer.toHexString(digest[i] & 0xff);
                // Pads single-digit values so that every byte takes two characters; for example,
                // 0x0a becomes "0a".
                while (pt.length() < 2) {
                    pt = "0" + pt;
                }
                sb.append(pt);
            }
            value = sb.toString();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * True as soon as any network reports CONNECTED. False when none does or when anything throws,
     * such as when no context is set.
     */
    public static boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null) {
                    for (int i = 0; i < netInfo.length; i++) {
                        Log.i("Class", netInfo[i].getState().toString());
                        if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Parses one line of a mounts file for a vfat volume under /dev/block/vold.
     *
     * @param line one line of the mounts file
     * @return the /mnt/ path found, or null for empty and comment lines
     */
    private static HashSet<String> parseVoldLine(String line) {
        if (line == null) {
            return null;
        }

        if (line.length() == 0) {
            return null;
        }

        if (line.startsWith("#"))
            return null;

        HashSet<String> tempList = new HashSet<String>();
        // Captures the /mnt/ path that follows a /dev/block/vold device and precedes " vfat "; for
        // example, "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" gives "/mnt/sdcard". A line
        // with no match yields an empty set, not null.
        Pattern p = Pattern.compile("/dev/block/vold.*?(/mnt/.+?) vfat .*");
        Matcher m = p.matcher(line);

        if (m.find())
            tempList.add(m.group(1));

        return tempList;
    }

    // true when no reciter is selected but a translation is
    public static boolean hasTranslationOnly() {
        String translation = PrefsHelper.getStringPref("TRANSLATION", defaultTranslation);
        return PrefsHelper.getStringPref("RECITER", defaultReciter).equals("None") && !translation.equals("None");
    }

    /**
     * Parses one line of vold.fstab.
     *
     * @param line one line of vold.fstab
     * @return paths for possible storage, or null for empty and comment lines
     */
    private static HashSet<String> parseMountLine(String line) {
        if (line == null) {
            return null;
        }

        if (line.length() == 0) {
            return null;
        }

        if (line.startsWith("#"))
            return null;

        HashSet<String> tempList = new HashSet<String>();
        // Three patterns are tried in order of preference: p1 matches a /mnt/ path followed by
        // spaces and "auto" or by a number, p2 matches any /mnt/ text up to the next space, and p3
        // matches the first absolute path up to a space. A later pattern is used only when every
        // earlier one failed. For example, "dev_mount sdcard /mnt/sdcard auto /devices/x" gives
        // "/mnt/sdcard" from p1.
        Pattern p1 = Pattern.compile("(/mnt/[^ ]+?)((?=[ ]+auto[ ]+)|(?=[ ]+(\\d*[ ]+)))");
        Pattern p2 = Pattern.compile("(/mnt/.+?)[ ]+");
        Matcher m1 = p1.matcher(line);
        boolean match1 = m1.find();
        if (match1)
            tempList.add(m1.group(1));
        Matcher m2 = p2.matcher(line);
        boolean match2 = m2.find();

        if (match1 == false && match2)
            tempList.add(m2.group(1));

        Pattern p3 = Pattern.compile("/.+?(?= )");
        Matcher m3 = p3.matcher(line);
        boolean matched3 = m3.find();

        if (match2 == false && match1 == false && matched3)
            tempList.add(m3.group());

        return tempList;
    }

    /**
     * Returns true when lastPage differs from PlaybackState.defaultServer minus 1. Otherwise it
     * stores the next SELECTEDAYATID, pauses through controller and schedules controller.autoPlay
     * after getDelayMillis of the DELAY setting, then returns false. The new Handler binds to the
     * calling thread's Looper, so this must run on a thread that has one.
     */
    public static boolean tryAdvance() {
        int lastp = PlaybackState.defaultServer - 1;
        int nextPage = AudioSettings.getInstance().lastPage;
        int nextPosition = AudioSettings.getInstance().lastPosition + 1;

        if (lastp == nextPage) {
            int delay = PrefsHelper.getIntPref("DELAY", 0);
            // While repeats remain, the next id is lastPosition plus 1; for example, lastPosition
            // 10 and noAyah 2 store 11 and leave noAyah at 1. Otherwise lastPage plus 2 is stored
            // and noAyah drops below zero.
            if (PlaybackState.noAyah > 0) {
                PrefsHelper.putIntPref("SELECTEDAYATID", nextPosition);
                PlaybackState.noAyah--;
            } else {
                nextPage += 2;
                PrefsHelper.putIntPref("SELECTEDAYATID", nextPage);
                PlaybackState.noAyah--;
            }
            controller.onAutoPause();
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    controller.autoPlay();

                }
            };
            Handler h = new Handler();
            h.postDelayed(r, AppUtils.getDelayMillis(delay));

            return false;
        } else
            return true;
    }

    /**
     * Checks whether an SD card can be used for storage and turns the
     * storage_sd_card setting off when it cannot.
     *
     * @return false when only one storage path was found
     */
    public static boolean checkSdCardStorage() {
        Boolean external = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        Boolean isRemovable = Environment.isExternalStorageRemovable();

        // Storage paths are inspected only when external storage is unmounted or not removable.
        if (!external || !isRemovable) {
            ArrayList<String> sdcardPaths = getStoragePaths();

            // A single path after duplicate removal means no second storage location was found, so
            // the SD card setting is turned off.
            if (sdcardPaths.size() == 1) {
                PrefsHelper.putBoolPref("storage_sd_card", false);

                return false;
            }
        }

        return true;
    }


    /**
     * Combines the paths found in vold.fstab and /proc/mounts and returns them without duplicates,
     * keeping the order of first occurrence.
     */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> list = readMountPoints(new File("/system/etc/vold.fstab"), true);
        list.addAll(readMountPoints(new File("/proc/mounts"), false));
        if (list == null || list.isEmpty()) {
            list = new ArrayList<String>();
            list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return AppUtils.removeDuplicates(list);
    }
}
