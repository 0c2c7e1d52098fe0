/*
 * Static fields shared across the program for a meter's status, identity and settings and for its
 * latest readings and counters. It has no methods, so callers read and write the fields directly.
 */
package mivivia;

import java.util.Date;

public final class MeasureStats {
    // Placeholder key bytes.
    static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int statusWord;
    public static int serialNumber;
    public static int firmwareVersion;
    /**
     * Each Date field holds the time of class loading until something assigns it.
     */
    public static Date productionDate = new Date();
    public static int averageTime;
    public static int sampleTime;
    public static int timeoutSeconds;
    public static boolean monitoringScheduled;
    public static Date startDate = new Date();
    public static Date endDate = new Date();
    public static float isoValue;
    public static float avgValue;
    public static float tempValue;
    public static int snapshotCount;
    public static int monitoringCount;
    public static int sampleLimit;
}
