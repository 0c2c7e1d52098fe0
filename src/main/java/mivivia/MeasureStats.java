package mivivia;

import java.util.Date;

/**
 * Global acquisition state shared through static fields and holding no behaviour of its own.
 */
public final class MeasureStats {
    // Placeholder key bytes.
    static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int pollIndex;
    public static int pollCount;
    public static int pollLimit;
    public static Date lastPollTime = new Date();
    public static int errorCount;
    public static int retryCount;
    public static int timeoutSeconds;
    public static boolean connected;
    public static Date startDate = new Date();
    public static Date endDate = new Date();
    public static float isoValue;
    public static float avgValue;
    public static float tempValue;
    public static int minIndex;
    public static int maxIndex;
    public static int sampleLimit;
}
