// Stand-in for the host platform class kd.bos.gptas.utils.AILicenseeUtils.
package kd.bos.gptas.utils;

/**
 * Licences of the AI services: none is installed here.
 */
public final class AILicenseeUtils {

    private AILicenseeUtils() {
    }

    public static boolean hasKMLicense() {
        return false;
    }
}
