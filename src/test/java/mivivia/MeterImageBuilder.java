package mivivia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes meter memory images for the converter stand-in (stubs/jd2xx/JD2XX.java), laid out the way
 * DeviceReader decodes them and each area with its checksum (16-bit sum, low byte first, right
 * after the bytes it covers). Dates are seconds, local time counted as UTC (see {@link #time}).
 * main writes the sample image, stubs/sample-meter.bin unless a path is given.
 */
public final class MeterImageBuilder
{
    // Offsets in the 256 KB memory; segment 0 is blocks 0-511 of 128 bytes.
    public static final int HEADER = 0;                // 26 bytes + checksum at 26
    /**
     * Three copies of each count, at 128, 130 and 132 for snapshots and 256, 258 and 260 for
     * monitorings; toBytes writes the same value to all three.
     */
    public static final int SNAPSHOT_COUNT = 128;      // word, three times
    public static final int MONITORING_COUNT = 256;    // word, three times
    /**
     * Records of 128 bytes from 768 up to PARAMETERS at 1792 leave room for eight monitorings, as
     * PROBES up to SNAPSHOTS does (8192 / 1024).
     */
    public static final int ACQUISITION = 768;         // 128 bytes a monitoring, checksum at +66
    public static final int PARAMETERS = 14 * 128;     // block 14, 28 bytes + checksum at 28
    public static final int PROBES = 2048;             // 1024 bytes a monitoring: info, LUT X Y Z
    /**
     * Up to 432 records fit between here and SAMPLES ((65536 - 10240) / 128).
     */
    public static final int SNAPSHOTS = 10240;         // 128-byte records, checksum at 126
    /**
     * 14 samples of 9 bytes fill 126 bytes, and bytes 126-127 hold the block's temperature in
     * hundredths; 1536 blocks fit before the end of memory.
     */
    public static final int SAMPLES = 65536;           // blocks of 14 samples of 9 bytes

    // Header: serial number, production and test dates, RMS offsets
    public int serialNumber = 18;
    public long prodDate = time("2014-05-12 09:00:00");
    public long testDate = time("2014-05-20 15:30:00");
    public int xRmsOffset, yRmsOffset, zRmsOffset;

    // Parameters block, named as the MeasureStats fields mode 7 fills
    public int averageTime = 6;                         // shown as Tavg (s)
    public int sampleTime = 1;                          // shown as Tsamp (s)
    public int timeoutSeconds;
    public long startDate, endDate;
    public boolean monitoringScheduled;                 // measurement state: a monitoring is set
    public float tempValue, avgValue, isoValue;

    // Synchronize reply words, set as properties by install()
    public int status = 0x0110;
    public int firmware = 0x0103;

    public final List<Monitoring> monitorings = new ArrayList<Monitoring>();
    public final List<Snapshot> snapshots = new ArrayList<Snapshot>();

    /**
     * One monitoring: its acquisition parameters, the probe that made it with its calibration
     * (one table for the three axes, value = raw / 65536 by default) and its samples.
     */
    public static final class Monitoring
    {
        public int pn, sn;
        public String type = "";
        public long prodDate, testDate, start, gpsDate;
        public int tSample = 1, tAvg = 6;
        public boolean keybStop, filter, gps, gpsLocked;
        public String lat = "", lon = "", gpsDATE = "", gpsTIME = "";
        public int lutRaw[] = new int[32];
        public float lutValue[] = new float[32];
        public final List<float[]> samples = new ArrayList<float[]>();

        Monitoring()
        {
            for(int i = 0; i < 32; i++)
            {
                // Default table is value = raw / 65536, so raw 196608 reads as 3.0.
                lutRaw[i] = i << 16;
                lutValue[i] = i;
            }
        }

        /**
         * Adds a sample given as values; it is stored as the raw readings the table turns into
         * them. The temperature of a block's first sample is the one stored for the block.
         */
        public Monitoring sample(float x, float y, float z, float temperature)
        {
            // Kept as values; the table in place when toBytes runs converts them, so lut() may
            // also be called after the samples.
            samples.add(new float[] { x, y, z, temperature });
            return this;
        }

        /**
         * Sets the calibration table, 2 to 32 rows ascending in raw and value; fewer rows are
         * padded by repeating the last value.
         */
        public Monitoring lut(int raw[], float value[])
        {
            // Copies, so later changes to the caller's arrays leave this table as it is.
            lutRaw = raw.clone();
            lutValue = value.clone();
            return this;
        }

        /**
         * Inverse of the table: the raw reading for value v, linear between the two rows around it
         * and held at the end rows outside them. With the default table 2.5 gives 131072 + 0.5 *
         * 65536 = 163840. Needs at least two rows.
         */
        int raw(float v)
        {
            int i = 0;

            // Stops at length - 2 so that row i + 1 always exists.
            while(i < lutValue.length - 2 && v > lutValue[i + 1])
            {
                i++;
            }

            if(v <= lutValue[i])
            {
                return lutRaw[i];
            }
            if(v >= lutValue[i + 1])
            {
                return lutRaw[i + 1];
            }

            // Rounded to the nearest raw step; the result is stored in 3 bytes, so it has to stay
            // within 0 to 0xFFFFFF.
            return (int) Math.round(lutRaw[i] + (double) (v - lutValue[i]) * (lutRaw[i + 1] - lutRaw[i]) / (lutValue[i + 1] - lutValue[i]));
        }
    }

    /**
     * One snapshot record. The stand-in also sends the records in turn as live frames, where a
     * pn or infoSnap (snapshots stored) that changes from frame to frame brings up an info screen.
     */
    public static final class Snapshot
    {
        public float ex, ey, ez, eavg, emax, temper = 23.0f, vbatt = 3.9f, espt, alarmThresh;
        public int shiftFlag, spatialCnt, infoSnap, rangeFlags, tavg = 6, pn, sn, unit = 1, flagAcq, battLevel = 3;
        public boolean modeFlag, alarmFlag, backLight, buzzer, avgGood = true, filter, gps, gpsLocked;
        public long dateMax, rtc, prodDate, testDate, gpsDate;
        public String lat = "", lon = "", gpsDATE = "", gpsTIME = "";

        /**
         * A GPS fix: NMEA latitude (11 chars, "4530.12345N"), longitude (12, "00910.54321E"),
         * UTC date "ddmmyy" and time "hhmmss", and the device clock when taken.
         */
        public Snapshot gps(String lat, String lon, String date, String time, long when)
        {
            gps = true;
            gpsLocked = true;
            this.lat = lat;
            this.lon = lon;
            gpsDATE = date;
            gpsTIME = time;
            gpsDate = when;
            return this;
        }
    }

    private byte m[];

    public Monitoring addMonitoring(int pn, int sn, String type, long start)
    {
        Monitoring p = new Monitoring();
        p.pn = pn;
        p.sn = sn;
        p.type = type;
        p.start = start;
        p.prodDate = prodDate;
        p.testDate = testDate;
        monitorings.add(p);
        return p;
    }

    public Snapshot addSnapshot(int pn, int sn, long rtc, float ex, float ey, float ez)
    {
        Snapshot s = new Snapshot();
        s.pn = pn;
        s.sn = sn;
        s.rtc = rtc;
        s.dateMax = rtc;
        s.ex = ex;
        s.ey = ey;
        s.ez = ez;
        // Both start as the magnitude of the three axes: 0.8, 1.1 and 0.5 give sqrt(2.1) = 1.449.
        s.eavg = s.emax = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        s.prodDate = prodDate;
        s.testDate = testDate;
        snapshots.add(s);
        return s;
    }

    public byte[] toBytes()
    {
        // A new zeroed image on every call, so fields left unset read as zero and text fields are
        // zero-filled.
        m = new byte[256 * 1024];

        for(int i = 0; i < 3; i++)
        {
            put(SNAPSHOT_COUNT + 2 * i, snapshots.size(), 2);
            put(MONITORING_COUNT + 2 * i, monitorings.size(), 2);
        }

        put(HEADER + 4, serialNumber, 2);
        put(HEADER + 6, prodDate, 4);
        put(HEADER + 10, testDate, 4);
        put(HEADER + 14, xRmsOffset, 4);
        put(HEADER + 18, yRmsOffset, 4);
        put(HEADER + 22, zRmsOffset, 4);
        // Covers bytes 0-25, so it is written after every header field; put keeps the low 16 bits
        // of the sum.
        put(HEADER + 26, sum(HEADER, 26), 2);

        int block = 0;
        for(int j = 0; j < monitorings.size(); j++)
        {
            Monitoring p = monitorings.get(j);
            // At least one block even without samples: 40 samples take (40 - 1) / 14 + 1 = 3
            // blocks, none take 1.
            int n = p.samples.size(), blocks = (Math.max(n, 1) - 1) / 14 + 1;
            // Monitorings take consecutive sample blocks; in the sample image the second one
            // starts at block 3.
            int a = ACQUISITION + (j << 7), q = PROBES + (j << 10), data = SAMPLES + (block << 7);

            for(int i = 0; i < n; i++)
            {
                float s[] = p.samples.get(i);
                // Sample 15, for example, sits in the second block at byte 9.
                int at = data + 128 * (i / 14) + 9 * (i % 14);

                for(int axis = 0; axis < 3; axis++)
                {
                    put(at + 3 * axis, p.raw(s[axis]), 3);
                }
                if(i % 14 == 0)
                {
                    // Hundredths of a degree: 22.5 is stored as 2250.
                    put(data + 128 * (i / 14) + 126, Math.round(s[3] * 100), 2);
                }
            }

            // Acquisition parameters; +4 is the last block in use, so the reader knows how many
            // segments to fetch.
            put(a, n, 2);
            put(a + 2, block, 2);
            put(a + 4, block + blocks - 1, 2);
            put(a + 6, p.tSample, 2);
            put(a + 8, p.keybStop ? 1 : 0, 2);
            put(a + 10, p.start, 4);
            put(a + 14, p.filter ? 1 : 0, 2);
            put(a + 16, p.gps ? 1 : 0, 2);
            put(a + 18, p.gpsLocked ? 1 : 0, 2);
            text(a + 20, p.lat, 12);
            text(a + 32, p.lon, 12);
            text(a + 44, p.gpsDATE, 6);
            text(a + 50, p.gpsTIME, 6);
            put(a + 56, p.gpsDate, 4);
            put(a + 60, p.tAvg, 2);
            // Sum of every sample block, temperatures included, kept in 4 bytes; it relies on the
            // samples being written above.
            put(a + 62, sum(data, blocks << 7), 4);
            // Comes last, since it covers every field before it, the sample sum included.
            put(a + 66, sum(a, 66), 2);

            // Probe: part and serial number, dates, type, then the tables with their sums
            put(q, p.pn, 2);
            put(q + 2, p.sn, 2);
            put(q + 4, p.prodDate, 4);
            put(q + 8, p.testDate, 4);
            text(q + 12, p.type, 16);
            // The same table is written three times, at q + 256, q + 512 and q + 768, 8 bytes a
            // row: raw in bytes 0-2, the float value in bytes 4-7.
            for(int axis = 1; axis <= 3; axis++)
            {
                for(int r = 0; r < 32; r++)
                {
                    // Rows past the end of the table repeat its last value, with raw going up by
                    // one a row so that raw stays ascending: for a 3-row table, row 5 gets
                    // lutRaw[2] + 3.
                    int last = Math.min(r, p.lutRaw.length - 1);
                    put(q + 256 * axis + 8 * r, p.lutRaw[last] + r - last, 3);
                    put(q + 256 * axis + 8 * r + 4, Float.floatToIntBits(p.lutValue[last]), 4);
                }
                // The table sums land at q + 28, 30 and 32, inside the 34 bytes summed below, so
                // they have to be written first.
                put(q + 26 + 2 * axis, sum(q + 256 * axis, 256), 2);
            }
            put(q + 34, sum(q, 34), 2);

            block += blocks;
        }

        for(int k = 0; k < snapshots.size(); k++)
        {
            Snapshot s = snapshots.get(k);
            int at = SNAPSHOTS + (k << 7);

            float values[] = { s.ex, s.ey, s.ez, s.eavg, s.emax, s.temper, s.vbatt };
            for(int i = 0; i < values.length; i++)
            {
                put(at + 4 * i, Float.floatToIntBits(values[i]), 4);
            }
            put(at + 28, s.shiftFlag, 2);
            put(at + 30, s.modeFlag ? 1 : 0, 2);
            put(at + 32, Float.floatToIntBits(s.espt), 4);
            put(at + 36, s.spatialCnt, 2);
            put(at + 38, s.infoSnap, 2);
            put(at + 40, Float.floatToIntBits(s.alarmThresh), 4);
            put(at + 44, s.alarmFlag ? 1 : 0, 1);
            put(at + 45, s.rangeFlags, 1);
            put(at + 46, s.backLight ? 1 : 0, 2);
            put(at + 48, s.buzzer ? 1 : 0, 2);
            put(at + 50, s.tavg, 2);
            put(at + 52, s.avgGood ? 1 : 0, 2);
            put(at + 54, s.dateMax, 4);
            put(at + 58, s.rtc, 4);
            put(at + 62, s.pn, 2);
            put(at + 64, s.sn, 2);
            put(at + 66, s.prodDate, 4);
            put(at + 70, s.testDate, 4);
            put(at + 74, s.filter ? 1 : 0, 2);
            put(at + 76, s.gps ? 1 : 0, 2);
            put(at + 78, s.gpsLocked ? 1 : 0, 2);
            text(at + 80, s.lat, 12);
            text(at + 92, s.lon, 12);
            text(at + 104, s.gpsDATE, 6);
            text(at + 110, s.gpsTIME, 6);
            put(at + 116, s.gpsDate, 4);
            put(at + 120, s.unit, 2);
            put(at + 122, s.flagAcq, 2);
            put(at + 124, s.battLevel, 2);
            // Covers bytes 0-125 of the record, so it follows every field.
            put(at + 126, sum(at, 126), 2);
        }

        put(PARAMETERS, averageTime, 2);
        put(PARAMETERS + 2, sampleTime, 2);
        put(PARAMETERS + 4, startDate, 4);
        put(PARAMETERS + 8, endDate, 4);
        put(PARAMETERS + 12, monitoringScheduled ? 0xffff : 0, 2);
        put(PARAMETERS + 14, Float.floatToIntBits(tempValue), 4);
        put(PARAMETERS + 18, Float.floatToIntBits(avgValue), 4);
        put(PARAMETERS + 22, Float.floatToIntBits(isoValue), 4);
        put(PARAMETERS + 26, timeoutSeconds, 2);
        put(PARAMETERS + 28, sum(PARAMETERS, 28), 2);

        return m;
    }

    public void write(File file) throws IOException
    {
        byte image[] = toBytes();
        int length = image.length;

        // The stand-in reads a missing tail as zero, so the file stops at the last byte in use.
        while(length > 0 && image[length - 1] == 0)
        {
            length--;
        }

        Files.write(file.toPath(), Arrays.copyOf(image, length));
    }

    /**
     * Writes the image to a temporary file and points the stand-in at it (jd2xx.image,
     * jd2xx.status, jd2xx.firmware).
     */
    public File install() throws IOException
    {
        File file = File.createTempFile("meter", ".bin");
        file.deleteOnExit();
        write(file);
        System.setProperty("jd2xx.image", file.getPath());
        System.setProperty("jd2xx.status", "0x" + Integer.toHexString(status));
        System.setProperty("jd2xx.firmware", "0x" + Integer.toHexString(firmware));
        return file;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" read as UTC, in seconds: the meter keeps local time in UTC fields.
     */
    public static long time(String text)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            // Milliseconds to whole seconds; a text that does not parse gives
            // IllegalArgumentException carrying that text.
            return format.parse(text).getTime() / 1000;
        }
        catch(ParseException e)
        {
            throw new IllegalArgumentException(text);
        }
    }

    /**
     * Little-endian; bytes beyond the width given are dropped, so a sum stored in 2 bytes keeps
     * its low 16 bits.
     */
    private void put(int at, long value, int bytes)
    {
        for(int i = 0; i < bytes; i++)
        {
            m[at + i] = (byte) (value >> (8 * i));
        }
    }

    // ASCII text of at most max bytes, zero-filled
    private void text(int at, String s, int max)
    {
        // Longer strings are cut at max, and each char keeps only its low 8 bits.
        for(int i = 0; i < s.length() && i < max; i++)
        {
            m[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Sum of unsigned bytes, not masked; the width of the put that stores it decides how much is
     * kept.
     */
    private long sum(int at, int len)
    {
        long checksum = 0;

        for(int i = at; i < at + len; i++)
        {
            checksum += (m[i] & 0xff);
        }

        return checksum;
    }

    /**
     * The sample image: two monitorings with their calibration tables, three snapshots (the
     * second with a GPS fix) and a monitoring scheduled in the parameters block.
     */
    public static void main(String args[]) throws IOException
    {
        MeterImageBuilder b = new MeterImageBuilder();

        Monitoring e = b.addMonitoring(0x8207, 1234, "E FIELD 3AX", time("2015-06-01 10:00:00"));
        e.tSample = 2;
        e.tAvg = 6;
        for(int i = 0; i < 40; i++)
        {
            float v = 1.0f + 0.5f * (float) Math.sin(i / 6.0);
            e.sample(0.6f * v, 0.7f * v, 0.3f * v + 0.05f * (i % 3), 22.0f + 0.1f * i);
        }

        Monitoring h = b.addMonitoring(0x6207, 2345, "H FIELD 3AX", time("2015-06-02 14:30:00"));
        h.tSample = 1;
        h.tAvg = 4;
        h.filter = true;
        // A table that is not one straight line: finer steps at the low end
        int raw[] = new int[32];
        float value[] = new float[32];
        for(int i = 0; i < 32; i++)
        {
            // Raw steps of 262144 with values 0.01 i squared: row 31 is raw 0x7C0000, value 9.61,
            // within the 3-byte raw field.
            raw[i] = i << 18;
            value[i] = 0.01f * i * i;
        }
        h.lut(raw, value);
        for(int i = 0; i < 30; i++)
        {
            h.sample(0.2f + 0.01f * i, 0.15f, 0.4f - 0.005f * i, 24.5f);
        }

        b.addSnapshot(0x8207, 1234, time("2015-06-01 09:45:10"), 0.8f, 1.1f, 0.5f).temper = 23.4f;
        b.addSnapshot(0x8207, 1234, time("2015-06-01 09:52:40"), 1.2f, 0.9f, 0.4f)
         .gps("4530.12345N", "00910.54321E", "010615", "075240", time("2015-06-01 09:52:40"));
        Snapshot s = b.addSnapshot(0x8207, 1234, time("2015-06-02 14:20:05"), 2.1f, 1.8f, 0.9f);
        s.avgGood = false;
        s.filter = true;

        b.monitoringScheduled = true;
        b.startDate = time("2015-07-01 08:00:00");
        b.endDate = time("2015-07-01 20:00:00");
        b.averageTime = 6;
        b.sampleTime = 2;
        b.timeoutSeconds = 30;
        b.tempValue = 40.0f;
        b.avgValue = 6.0f;
        b.isoValue = 20.0f;

        b.write(new File(args.length > 0 ? args[0] : "stubs/sample-meter.bin"));
    }
}
