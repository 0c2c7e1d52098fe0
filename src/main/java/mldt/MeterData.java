package mldt;

import java.util.Arrays;
import java.util.Date;

/**
 * Everything read from the meter's memory in one mode 2 read: the meter header, then per probe its
 * identity, three calibration tables, acquisition parameters and samples, and the snapshots.
 * DeviceReader sizes it, then fills it in place, so every array, date and record is allocated by
 * the constructor.
 */
public class MeterData {

    /**
     * Calibration table of one probe axis: raw 24-bit readings in ascending order and the values
     * they stand for. Only the first nRow rows are used.
     */
    public static class Lut {

        public int nRow;                    // rows in use
        public int[] rawAD;                 // raw readings, ascending
        public float[] outVal;              // values of the readings

        /**
         * table with all rows in use
         *
         * @param rows the number of rows
         */
        Lut(final int rows) {
            // Every row starts in use; convLut reads row 0, so a table needs at least one row.
            nRow = rows;
            rawAD = new int[rows];
            outVal = new float[rows];
        } // Lut
    }

    /**
     * The samples of one probe's monitoring and their statistics.
     */
    public static class SampleSet {

        public int nSample;                 // number of samples
        public float[] x;                   // x axis values
        public float[] y;                   // y axis values
        public float[] z;                   // z axis values
        public float[] iso;                 // isotropic values
        public float[] t;                   // times in s
        public float[] rms;                 // moving rms of iso, -1 until the window is full
        public float rmsmax;                // max of rms
        public float min;                   // min of iso
        public float max;                   // max of iso
        public float median;                // median of iso

        /**
         * sample set
         *
         * @param samples the number of samples
         */
        SampleSet(final int samples) {
            nSample = samples;
            x = new float[samples];
            y = new float[samples];
            z = new float[samples];
            iso = new float[samples];
            t = new float[samples];
            rms = new float[samples];
        } // SampleSet
    }

    // meter header
    /**
     * Set only for a known meter; empty otherwise, so the export prints nothing rather than "null".
     */
    public String name = "";                // short name
    public int partNumber;                  // part number, the meter's status word
    public int firmwareVer;                 // firmware version
    public int serialNumber;                // serial number, top two bits give the prefix
    public Date prodDate = new Date(0L);    // production date
    public Date testDate = new Date(0L);    // test date
    public int xRmsOffset;                  // x RMS offset
    public int yRmsOffset;                  // y RMS offset
    public int zRmsOffset;                  // z RMS offset
    public boolean fixDatCorrupt;           // header checksum error

    // per probe, indexed by probe
    public int[] pNProbe;                   // probe part number
    public int[] sNProbe;                   // probe serial number
    public Date[] prodDateProbe;            // probe production date
    public Date[] testDateProbe;            // probe test date
    public String[] infoProbe;              // probe type text
    public boolean[] probeDatCorrupt;       // probe record checksum error
    public Lut[] lutX;                      // x calibration table
    public Lut[] lutY;                      // y calibration table
    public Lut[] lutZ;                      // z calibration table
    public boolean[] lutXCorrupt;           // x table checksum error
    public boolean[] lutYCorrupt;           // y table checksum error
    public boolean[] lutZCorrupt;           // z table checksum error
    public int[] tSample;                   // sample period in s
    public int[] tAvg;                      // averaging time in s
    public boolean[] keybStop;              // stopped from the keyboard
    public Date[] acquDate;                 // start of the monitoring
    public boolean[] flagFilter;            // filter on
    public boolean[] flagGps;               // GPS present
    public boolean[] gpsLocked;             // GPS locked
    public String[] gpsLAT;                 // latitude
    public String[] gpsLONG;                // longitude
    public String[] gpsDATE;                // UTC date of the fix
    public String[] gpsTIME;                // UTC time of the fix
    public Date[] gpsDate;                  // device clock when the GPS fix was taken
    public boolean[] acqParCorrupt;         // acquisition parameters checksum error
    public boolean[] acqDatCorrupt;         // samples checksum error
    public SampleSet[] acquDat;             // samples

    public OneShot[] oneshot;               // snapshots

    /**
     * Allocates the data of one read. The dates start at epoch 0, as the decoder only calls
     * setTime on them, and the texts empty, so that none is ever null.
     *
     * @param probeCount the number of probes
     * @param sampleCounts the number of samples of each probe
     * @param lutRows the rows of each calibration table
     * @param snapshotCount the number of snapshots
     */
    public MeterData(final int probeCount, final int[] sampleCounts, final int lutRows,
            final int snapshotCount) {
        pNProbe = new int[probeCount];
        sNProbe = new int[probeCount];
        prodDateProbe = new Date[probeCount];
        testDateProbe = new Date[probeCount];
        infoProbe = new String[probeCount];
        probeDatCorrupt = new boolean[probeCount];
        lutX = new Lut[probeCount];
        lutY = new Lut[probeCount];
        lutZ = new Lut[probeCount];
        lutXCorrupt = new boolean[probeCount];
        lutYCorrupt = new boolean[probeCount];
        lutZCorrupt = new boolean[probeCount];
        tSample = new int[probeCount];
        tAvg = new int[probeCount];
        keybStop = new boolean[probeCount];
        acquDate = new Date[probeCount];
        flagFilter = new boolean[probeCount];
        flagGps = new boolean[probeCount];
        gpsLocked = new boolean[probeCount];
        gpsLAT = new String[probeCount];
        gpsLONG = new String[probeCount];
        gpsDATE = new String[probeCount];
        gpsTIME = new String[probeCount];
        gpsDate = new Date[probeCount];
        acqParCorrupt = new boolean[probeCount];
        acqDatCorrupt = new boolean[probeCount];
        acquDat = new SampleSet[probeCount];
        // New String arrays hold null, so each text starts empty, as the class promises.
        Arrays.fill(infoProbe, "");
        Arrays.fill(gpsLAT, "");
        Arrays.fill(gpsLONG, "");
        Arrays.fill(gpsDATE, "");
        Arrays.fill(gpsTIME, "");
        // Each probe gets its own Date, Lut and SampleSet objects, because the decoder fills them
        // in place; one shared object would make every probe show the last one written.
        for (int j = 0; j < probeCount; j++) {
            prodDateProbe[j] = new Date(0L);
            testDateProbe[j] = new Date(0L);
            acquDate[j] = new Date(0L);
            gpsDate[j] = new Date(0L);
            lutX[j] = new Lut(lutRows);
            lutY[j] = new Lut(lutRows);
            lutZ[j] = new Lut(lutRows);
            // sampleCounts needs at least probeCount entries, one sample count per probe.
            acquDat[j] = new SampleSet(sampleCounts[j]);
        } // for j
        // Each snapshot is a separate OneShot, for the same reason as the per probe objects.
        oneshot = new OneShot[snapshotCount];
        for (int j = 0; j < snapshotCount; j++) {
            oneshot[j] = new OneShot();
        } // for j
    } // MeterData

    /**
     * Converts a raw 24-bit reading with a probe's calibration table, by linear interpolation
     * between the two rows around it. Outside the table the end row's value holds, since the
     * probe was not calibrated there and extrapolating could give any value.
     *
     * @param raw the raw reading
     * @param lut the calibration table, ascending by rawAD
     * @return the value of the reading
     */
    public float convLut(final int raw, final Lut lut) {
        int last = lut.nRow - 1;            // last row in use
        // A reading equal to the first row also ends here and gives that row's value exactly.
        if (raw <= lut.rawAD[0]) {
            return lut.outVal[0];           // below the table
        }
        if (raw >= lut.rawAD[last]) {
            return lut.outVal[last];        // above the table
        }
        // First row not below raw. It exists and is above row 0, as raw lies inside the table.
        int i = 1;
        // This stops before passing the last row, as raw is below rawAD[last] here; it needs rawAD
        // ascending.
        while (raw > lut.rawAD[i]) {
            i++;
        } // while i
        if (raw == lut.rawAD[i]) {
            // exact, where the formula below could be off in the last bit
            return lut.outVal[i];
        }
        // rawAD[i - 1] < raw < rawAD[i], so the divisor is not zero; double keeps the 24 bits
        return (float) (lut.outVal[i - 1] + (lut.outVal[i] - (double) lut.outVal[i - 1])
                * (raw - lut.rawAD[i - 1]) / (lut.rawAD[i] - lut.rawAD[i - 1]));
    } // convLut
}
