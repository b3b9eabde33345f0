// Stand-in for the host platform class kd.bos.algo.Algo.
package kd.bos.algo;

/**
 * The host's data set engine. DataSets here hold their rows in memory and need no closing, so
 * closing all of them has nothing to release.
 */
public final class Algo {

    private Algo() {
    }

    public static void closeAllDataSet() {
        // every DataSet is in memory: nothing to release
    }
}
