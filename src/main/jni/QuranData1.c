/*
 * QuranData1: the Quran data library that com.zenlator.libquran.Cache1 loads.
 * Tables: aya and ruku counts of the 114 suras, the first aya of each of the 556 rukus, and the
 * transliterated sura names. Texts: <base>/Script/<script>/ and <base>/Translation/<name>/, each
 * i.bin (6237 little-endian 32-bit offsets into t.bin) and t.bin (UTF-8 texts, aya after aya).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AYAS 6236
#define SURAS 114
#define RUKUS 556

static const int suraAyas[114] = {
    7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98,
    135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88,
    75, 85, 54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29,
    22, 24, 13, 14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31,
    50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8,
    19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6,
};
static const int suraRukus[114] = {
    1, 40, 20, 24, 16, 20, 24, 10, 16, 11, 10, 12, 6, 7, 6, 16, 12, 12, 6,
    8, 7, 10, 6, 9, 6, 11, 7, 8, 7, 6, 3, 3, 9, 6, 5, 5, 5, 5,
    8, 9, 6, 5, 7, 3, 4, 4, 4, 4, 2, 3, 3, 2, 3, 3, 3, 3, 4,
    3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
};
/* first aya (1-based) of each of the 556 rukus, then 6237 */
static const int rukuStart[557] = {
    1, 8, 15, 28, 37, 47, 54, 67, 69, 79, 90, 94, 104, 111,
    120, 129, 137, 149, 155, 160, 171, 175, 184, 190, 196, 204, 218, 224,
    229, 236, 239, 243, 250, 256, 261, 265, 268, 274, 281, 289, 291, 294,
    303, 314, 324, 335, 348, 357, 365, 374, 385, 395, 403, 414, 423, 437,
    442, 449, 465, 474, 483, 494, 504, 508, 516, 519, 527, 536, 544, 553,
    564, 570, 581, 585, 590, 594, 598, 606, 609, 620, 628, 635, 646, 656,
    665, 670, 675, 681, 689, 696, 704, 713, 720, 726, 736, 747, 756, 763,
    770, 778, 785, 790, 800, 810, 820, 831, 840, 845, 850, 860, 872, 880,
    884, 890, 900, 911, 919, 930, 934, 940, 944, 955, 965, 980, 986, 994,
    1002, 1008, 1013, 1019, 1027, 1039, 1048, 1054, 1063, 1081, 1084, 1096, 1102, 1106,
    1112, 1117, 1126, 1136, 1143, 1161, 1171, 1180, 1189, 1198, 1205, 1209, 1219, 1225,
    1230, 1236, 1242, 1252, 1260, 1265, 1273, 1278, 1295, 1302, 1308, 1316, 1325, 1335,
    1346, 1354, 1358, 1365, 1375, 1385, 1395, 1405, 1418, 1425, 1435, 1447, 1457, 1468,
    1474, 1482, 1498, 1509, 1523, 1534, 1542, 1557, 1569, 1583, 1597, 1603, 1617, 1626,
    1632, 1639, 1646, 1654, 1665, 1676, 1690, 1701, 1708, 1715, 1726, 1734, 1739, 1745,
    1751, 1757, 1763, 1772, 1778, 1785, 1792, 1803, 1818, 1828, 1847, 1863, 1882, 1902,
    1911, 1923, 1927, 1936, 1942, 1952, 1962, 1967, 1972, 1978, 1985, 1991, 2002, 2012,
    2021, 2030, 2040, 2052, 2060, 2070, 2082, 2090, 2100, 2107, 2114, 2123, 2130, 2141,
    2153, 2158, 2163, 2172, 2185, 2190, 2194, 2200, 2211, 2223, 2242, 2251, 2266, 2291,
    2301, 2316, 2333, 2349, 2373, 2403, 2425, 2438, 2453, 2464, 2477, 2484, 2494, 2513,
    2525, 2534, 2559, 2577, 2596, 2606, 2618, 2621, 2629, 2634, 2644, 2653, 2660, 2668,
    2674, 2696, 2706, 2724, 2751, 2766, 2792, 2802, 2812, 2818, 2826, 2832, 2842, 2849,
    2853, 2856, 2865, 2876, 2890, 2900, 2916, 2933, 2942, 2966, 2985, 3002, 3037, 3055,
    3073, 3092, 3108, 3124, 3160, 3174, 3191, 3204, 3218, 3226, 3242, 3253, 3266, 3274,
    3281, 3295, 3303, 3313, 3328, 3341, 3354, 3363, 3371, 3385, 3392, 3404, 3410, 3420,
    3429, 3437, 3450, 3463, 3470, 3481, 3489, 3504, 3515, 3526, 3534, 3542, 3554, 3561,
    3568, 3574, 3586, 3592, 3602, 3607, 3616, 3628, 3637, 3643, 3652, 3661, 3668, 3675,
    3687, 3698, 3706, 3718, 3738, 3756, 3773, 3789, 3810, 3863, 3902, 3927, 3971, 3985,
    3997, 4011, 4035, 4059, 4068, 4080, 4090, 4100, 4111, 4122, 4129, 4134, 4143, 4154,
    4161, 4171, 4184, 4194, 4202, 4212, 4219, 4227, 4237, 4244, 4251, 4263, 4273, 4282,
    4292, 4302, 4316, 4326, 4341, 4351, 4361, 4371, 4382, 4393, 4415, 4444, 4457, 4474,
    4485, 4495, 4500, 4511, 4521, 4531, 4537, 4546, 4557, 4565, 4574, 4584, 4594, 4601,
    4610, 4613, 4623, 4631, 4646, 4660, 4676, 4699, 4722, 4736, 4764, 4785, 4810, 4817,
    4847, 4869, 4887, 4902, 4927, 4947, 4980, 5018, 5054, 5076, 5086, 5095, 5101, 5105,
    5111, 5118, 5127, 5137, 5144, 5151, 5157, 5164, 5173, 5178, 5186, 5189, 5197, 5200,
    5210, 5218, 5225, 5230, 5237, 5242, 5256, 5272, 5305, 5324, 5361, 5376, 5411, 5420,
    5440, 5448, 5467, 5476, 5495, 5496, 5527, 5552, 5582, 5592, 5614, 5623, 5663, 5673,
    5703, 5713, 5739, 5759, 5801, 5830, 5849, 5885, 5910, 5932, 5949, 5968, 5994, 6024,
    6044, 6059, 6080, 6091, 6099, 6107, 6126, 6131, 6139, 6147, 6158, 6169, 6177, 6180,
    6189, 6194, 6198, 6205, 6208, 6214, 6217, 6222, 6226, 6231, 6237,
};
static const char *suraNames[114] = {
    "Al-Fatihah", "Al-Baqarah", "Ali 'Imran", "An-Nisa", "Al-Ma'idah", "Al-An'am",
    "Al-A'raf", "Al-Anfal", "At-Tawbah", "Yunus", "Hud", "Yusuf",
    "Ar-Ra'd", "Ibrahim", "Al-Hijr", "An-Nahl", "Al-Isra", "Al-Kahf",
    "Maryam", "Taha", "Al-Anbya", "Al-Hajj", "Al-Mu'minun", "An-Nur",
    "Al-Furqan", "Ash-Shu'ara", "An-Naml", "Al-Qasas", "Al-'Ankabut", "Ar-Rum",
    "Luqman", "As-Sajdah", "Al-Ahzab", "Saba", "Fatir", "Ya-Sin",
    "As-Saffat", "Sad", "Az-Zumar", "Ghafir", "Fussilat", "Ash-Shuraa",
    "Az-Zukhruf", "Ad-Dukhan", "Al-Jathiyah", "Al-Ahqaf", "Muhammad", "Al-Fath",
    "Al-Hujurat", "Qaf", "Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar",
    "Ar-Rahman", "Al-Waqi'ah", "Al-Hadid", "Al-Mujadila", "Al-Hashr", "Al-Mumtahanah",
    "As-Saf", "Al-Jumu'ah", "Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim",
    "Al-Mulk", "Al-Qalam", "Al-Haqqah", "Al-Ma'arij", "Nuh", "Al-Jinn",
    "Al-Muzzammil", "Al-Muddaththir", "Al-Qiyamah", "Al-Insan", "Al-Mursalat", "An-Naba",
    "An-Nazi'at", "'Abasa", "At-Takwir", "Al-Infitar", "Al-Mutaffifin", "Al-Inshiqaq",
    "Al-Buruj", "At-Tariq", "Al-A'la", "Al-Ghashiyah", "Al-Fajr", "Al-Balad",
    "Ash-Shams", "Al-Layl", "Ad-Duhaa", "Ash-Sharh", "At-Tin", "Al-'Alaq",
    "Al-Qadr", "Al-Bayyinah", "Az-Zalzalah", "Al-'Adiyat", "Al-Qari'ah", "At-Takathur",
    "Al-'Asr", "Al-Humazah", "Al-Fil", "Quraysh", "Al-Ma'un", "Al-Kawthar",
    "Al-Kafirun", "An-Nasr", "Al-Masad", "Al-Ikhlas", "Al-Falaq", "An-Nas",
};

static int ayaSura[AYAS], ayaRuku[AYAS], ayaNumber[AYAS];
static int suraStart[SURAS + 1], suraFirstRuku[SURAS + 1];
static char basePath[1024];

typedef struct {
    unsigned char *offsets;
    char *texts;
} Texts;

static Texts loaded[2]; /* 0: script, 1: translation */

static void buildTables(void) {
    int sura, aya = 0, ruku = 0, firstRuku = 1;
    if (suraStart[1]) return;
    for (sura = 0; sura < SURAS; sura++) {
        int i;
        suraStart[sura] = aya + 1;
        suraFirstRuku[sura] = firstRuku;
        firstRuku += suraRukus[sura];
        for (i = 0; i < suraAyas[sura]; i++, aya++) {
            while (ruku + 1 < RUKUS && rukuStart[ruku + 1] <= aya + 1) ruku++;
            ayaSura[aya] = sura + 1;
            ayaRuku[aya] = ruku + 2 - suraFirstRuku[sura];
            ayaNumber[aya] = i + 1;
        }
    }
    suraStart[SURAS] = AYAS + 1;
    suraFirstRuku[SURAS] = RUKUS + 1;
}

static char *readFile(const char *folder, const char *name) {
    char path[2048];
    FILE *f;
    long size;
    char *data;
    snprintf(path, sizeof path, "%s/%s/%s", basePath, folder, name);
    f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = malloc(size + 1);
    if (data && fread(data, 1, size, f) != (size_t) size) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static void load(JNIEnv *env, int which, const char *kind, jstring name) {
    char folder[1024];
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(folder, sizeof folder, "%s/%s", kind, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    free(loaded[which].offsets);
    free(loaded[which].texts);
    loaded[which].offsets = (unsigned char *) readFile(folder, "i.bin");
    loaded[which].texts = readFile(folder, "t.bin");
}

static unsigned offsetAt(const unsigned char *p, int i) {
    p += 4 * i;
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

JNIEXPORT jint JNICALL Java_com_zenlator_libquran_Cache1_ArrQuran(JNIEnv *env, jclass c, jint index, jint info) {
    buildTables();
    if (index < 0 || index >= AYAS) return 0;
    switch (info) {
        case 1: return ayaSura[index];
        case 2: return ayaRuku[index];
        case 5: return ayaNumber[index];
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_zenlator_libquran_Cache1_ArrSuraNameCstr(JNIEnv *env, jclass c, jint sura) {
    return (*env)->NewStringUTF(env, sura >= 1 && sura <= SURAS ? suraNames[sura - 1] : "");
}

JNIEXPORT jint JNICALL Java_com_zenlator_libquran_Cache1_ArrSura(JNIEnv *env, jclass c, jint index) {
    buildTables();
    return index >= 0 && index <= SURAS ? suraStart[index] : 0;
}

JNIEXPORT jint JNICALL Java_com_zenlator_libquran_Cache1_ArrSuraRoukh(JNIEnv *env, jclass c, jint index) {
    buildTables();
    return index >= 0 && index <= SURAS ? suraFirstRuku[index] : 0;
}

JNIEXPORT jint JNICALL Java_com_zenlator_libquran_Cache1_ArrRoukh(JNIEnv *env, jclass c, jint index) {
    return index >= 0 && index <= RUKUS ? rukuStart[index] : 0;
}

JNIEXPORT jstring JNICALL Java_com_zenlator_libquran_Cache1_getAya1(JNIEnv *env, jclass c, jint which, jint aya) {
    Texts *t = &loaded[which == 1];
    jstring text;
    char *copy;
    unsigned start, end;
    if (!t->offsets || !t->texts || aya < 0 || aya >= AYAS) return (*env)->NewStringUTF(env, "");
    start = offsetAt(t->offsets, aya);
    end = offsetAt(t->offsets, aya + 1);
    copy = malloc(end - start + 1);
    memcpy(copy, t->texts + start, end - start);
    copy[end - start] = 0;
    text = (*env)->NewStringUTF(env, copy);
    free(copy);
    return text;
}

JNIEXPORT void JNICALL Java_com_zenlator_libquran_Cache1_setScript1(JNIEnv *env, jclass c, jstring script) {
    load(env, 0, "Script", script);
}

JNIEXPORT void JNICALL Java_com_zenlator_libquran_Cache1_setBasePath1(JNIEnv *env, jclass c, jstring path, jobject activity) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(basePath, sizeof basePath, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_zenlator_libquran_Cache1_setTranslation1(JNIEnv *env, jclass c, jstring name, jint selected) {
    load(env, 1, "Translation", name);
}
