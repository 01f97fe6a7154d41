/*
 * Parses dotted version strings, which may carry an underscore-separated build part, into four
 * integers and compares them field by field.
 */
package com.meizu.smarthome.util;

import java.util.StringTokenizer;

public class VersionUtil {

    private static final String DOT_DELIM = ".";
    private static final String DASH_DELIM = "_";

    // 版本号比较
    public static int compare(String vs1, String vs2) {
        // Returns -1, 0 or 1 by comparing the major, minor, third and build fields in that order.
        // Any parse failure, such as a one-part or non-numeric string, makes it return 0, as if
        // the versions were equal.
        int result = 0;
        try {
            int[] verIntArray1 = getCanonicalVersion(vs1);
            int[] verIntArray2 = getCanonicalVersion(vs2);
            // Compare major, minor, service, build versions.
            if (verIntArray1[0] < verIntArray2[0]) {
                return -1;
            } else if (verIntArray1[0] > verIntArray2[0]) {
                return 1;
            }

            if (verIntArray1[1] < verIntArray2[1]) {
                return -1;
            } else if (verIntArray1[1] > verIntArray2[1]) {
                return 1;
            }

            if (verIntArray1[2] < verIntArray2[2]) {
                return -1;
            } else if (verIntArray1[2] > verIntArray2[2]) {
                return 1;
            }

            if (verIntArray1[3] < verIntArray2[3]) {
                return -1;
            } else if (verIntArray1[3] > verIntArray2[3]) {
                return 1;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public static int[] getCanonicalVersion(String version) {
        // Only the third and build slots keep their defaults, because the first two are always
        // parsed: "2.3" gives {2, 3, 0, 0}.
        int[] ver = {1, 1, 0, 0};
        boolean firstBuild = true;
        StringTokenizer firsttokenizer = new StringTokenizer(version, DOT_DELIM);
        // Needs at least two dot-separated parts; a missing part makes nextToken throw
        // NoSuchElementException.
        String verToken = firsttokenizer.nextToken();
        ver[0] = Integer.parseInt(verToken);
        verToken = firsttokenizer.nextToken();
        // An underscore in the second part puts its tail in the build slot: "2.3_45" gives {2, 3,
        // 0, 45}.
        if (!verToken.contains(DASH_DELIM)) {
            ver[1] = Integer.parseInt(verToken);
        } else {
            StringTokenizer tokenizer = new StringTokenizer(verToken, DASH_DELIM);
            verToken = tokenizer.nextToken();
            ver[1] = Integer.parseInt(verToken);
            verToken = tokenizer.nextToken();
            ver[3] = Integer.parseInt(verToken);
        }

        if (firsttokenizer.hasMoreTokens()) {
            verToken = firsttokenizer.nextToken();
            if (!verToken.contains(DASH_DELIM)) {
                ver[2] = Integer.parseInt(verToken);
            } else {
                // Once a third part like "3_7" has set the build, a fourth dot part is ignored:
                // "1.2.3_7.9" gives {1, 2, 3, 7}.
                firstBuild = false;
                StringTokenizer tokenizer = new StringTokenizer(verToken, DASH_DELIM);
                verToken = tokenizer.nextToken();
                ver[2] = Integer.parseInt(verToken);
                verToken = tokenizer.nextToken();
                ver[3] = Integer.parseInt(verToken);
            }
        }

        if (firstBuild && firsttokenizer.hasMoreTokens()) {
            verToken = firsttokenizer.nextToken();
            ver[3] = Integer.parseInt(verToken);
        }
        return ver;
    }
}
