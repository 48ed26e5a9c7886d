// Stand-in for the platform's developer-portal helper: the new git is on with system property devportal.newgit.
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {
    public static boolean isEnableNewGit() {
        return Boolean.getBoolean("devportal.newgit");
    }
}
