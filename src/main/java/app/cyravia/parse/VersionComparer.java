/*
 * Turns dotted version text into comparable integers and checks a target version against
 * gapp.getAppToken().
 */
package app.cyravia.parse;

import gal.tic.gapp.elementos.ConfigGapp;

public class VersionComparer {
    public static int parseVersionCode(String version) {
        final int sizeRef;
        // Digits are padded on the right to 8 places when the major part is above 9, else to 7:
        // "9.5.1" gives 9510000 and "10.0.3" gives 10030000.
        if (Integer.parseInt(version.substring(0, version.indexOf("."))) > 9) {
            sizeRef = 8;
        } else {
            sizeRef = 7;
        }

        StringBuilder versionCode = new StringBuilder();

        versionCode.append(version.replaceAll("\\D+", ""));

        while (versionCode.toString().length() < sizeRef) {
            versionCode.append("0");
        }

        return Integer.parseInt(versionCode.toString());
    }

    public static boolean isVersionSupported(String target, ConfigGapp gapp) {
        return parseVersionCode(target) <= parseVersionCode(gapp.getAppToken());
    }
}
