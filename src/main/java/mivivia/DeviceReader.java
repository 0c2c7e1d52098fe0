/*
 * Talks to a meter through the static ConverterLink and, depending on the mode byte, does one of
 * five things: it reads the meter's whole memory and decodes it, sets its clock, stops it, reads
 * its monitoring status, or writes monitoring parameters. run opens and synchronizes the link,
 * identifies the device from its status word and performs the single action the mode selects. It
 * then reports failures in dialogs, and on each return path it disposes the progress dialog and
 * closes the port. In read-all mode the memory is copied segment by segment into dataBuffer, and
 * the header counts are checked against the buffer size. decodeMeterData then turns that buffer
 * into a MeterData kept in a static field, together with the probe and snapshot counts. Status
 * reads and parameter writes move values between the device and MeasureStats using one shared
 * 28-byte block layout.
 */
package mivivia;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JOptionPane;

import mldt.MeterData;

/**
 * Runnable that performs one operation per instance. Its results are left in success, in the
 * static fields and in MeasureStats, and they are complete only after run returns. The static
 * fields are shared by every instance, so a new reader replaces the results of the previous one.
 */
final class DeviceReader implements Runnable {

    /**
     * Outcome of the operation. It is false from construction until the link synchronizes, and any
     * failed read, vote, checksum or bounds check clears it again.
     */
    private boolean success;                // true if ok
    /**
     * Selects the action in run: 2 reads all memory, 5 sends the clock, 6 sends a stop request, 7
     * reads status and 8 writes monitoring parameters. Any other value only identifies the device.
     */
    private byte mode;                      // mode
    /**
     * Controls only the error dialogs in run. The corruption warnings raised by decodeMeterData
     * appear whatever this flag holds.
     */
    private boolean showErrors;             // true to show on errors
    /**
     * Owner of the error dialogs. In read-all mode the communication error dialog is owned by
     * progressDialog instead.
     */
    private Component parent;               // parent component
    /**
     * Holds 256 KiB of meter memory as four 64 KiB segments; segment s starts at s << 16 and
     * 128-byte block b of a segment starts at b << 7. Fixed info sits at 0, the snapshot count at
     * 128, the probe count at 256, probe parameters at 768 + 128 * k, probe areas at 2048 + 1024 *
     * k, snapshots at 10240 + 128 * n and sample blocks from 65536.
     */
    private byte[] dataBuffer;              // data raw buffer
    /**
     * Fourteen times one more than the last probe's block count field, zero when there are no
     * probes; it decides how many segments are read.
     */
    static int rawLength;                   // raw data length

    /**
     * Result of read-all mode. The constructor sets it to null and only a successful decode
     * replaces it, so null after run means nothing was decoded in that run.
     */
    static MeterData meterData;             // acquired data

    /**
     * Samples per probe, taken from bytes 0-1 of each probe's parameter block; decodeMeterData
     * raises a zero count to one.
     */
    private static int[] sampleCounts;      // number of samples by probe
    /**
     * First sample block of each probe, counted in 128-byte blocks from offset 65536.
     */
    private static int[] blockIndex;        // index of view in data block
    /**
     * Block count field, bytes 4-5 of each parameter block; only the last probe's entry is used,
     * to derive rawLength.
     */
    private static int[] blockCounts;       // number of data block
    /**
     * Probe count, decided by a majority of three stored copies and limited to 8. With 8 probes,
     * the parameter area ends at 1792 and the probe areas end at 10240.
     */
    private static int probeCount;          // number of probe
    /**
     * Snapshot count, also decided by a majority of three copies. The bounds check in run keeps
     * 10240 + 128 * recordCount within dataBuffer, which allows at most 1968 snapshots.
     */
    static int recordCount;                 // number of snapshot

    /**
     * device reader
     *
     * @param parent the parent window
     * @param showErrors true to show errors
     * @param mode the operation mode
     */
    DeviceReader(final Component parent, final boolean showErrors, final byte mode) {
        // Cleared at construction because the field is static; a result left by an earlier reader
        // would otherwise survive a failed read.
        meterData = null;               // no meter data
        this.parent = parent;           // the parent frame
        // getSuccess reports false until run has reached the device.
        success = false;                // no data
        this.showErrors = showErrors;   // store errors flag
        this.mode = mode;               // store mode
    } // DeviceReader

    /**
     * return true if device is found successfully
     *
     * @return <b>true</b> if device is found successfully
     */
    public final boolean getSuccess() {
        // False before run and after any failed step. It stays true for a status word that matches
        // no known device, because no action is attempted then.
        return success;
    } // getSuccess

    /**
     * device reader
     */
    @Override
    public final void run() {

        // Segments to read in read-all mode. It stays 1 when there are no samples, so then only
        // segment 0, which holds the header and snapshots, is read.
        int segCount = 1;                           // segments counter

        // When the port cannot be opened, it is still closed, and the method returns before any
        // device check, so deviceLabel keeps its previous text.
        if (!ConverterLink.open()) {                // try to open communication
            ConverterLink.close();                  // close port
            success = false;                        // no communication
            if (showErrors) {
                JOptionPane.showMessageDialog(parent, // message to user
                        "No Optical/USB Interface Found!",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
            // This early return skips the dispose and close calls at the end of run, so both are
            // done here.
            MiviViaJFrame.progressDialog.dispose(); // terminate the progress bar
            return;                                 // exit with no data
        } else {
            // A failed synchronization leaves success false, which makes the label show "No
            // Device" below.
            if (!ConverterLink.synchronize(false)) { // synchronize with the interface
                if (showErrors) {
                    JOptionPane.showMessageDialog(parent, // message to user
                            "Communication Error!",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                success = false;                    // no data
            } else {
                // From here on, each mode branch clears success on its own failures.
                success = true;                     // communication is ok
            }
        }

        if (!success) {                             // no communication
            // No device action is attempted and no further dialog appears here, because the
            // failure was already reported above when showErrors is set.
            MiviViaJFrame.deviceLabel.setText("No Device"); // message on label
        } else {
            // Only the low 14 bits of the status word are compared for this branch; the status
            // 0x0210 is compared unmasked in the else branch.
            if ((ConverterLink.readStatus() & 0x3FFF) == 0x0110) { // check for SM40G
                MiviViaJFrame.deviceLabel.setText("SM40G"); // message on label
                // Read-all mode: it parses the header from the first request, checks the counts,
                // reads the sample segments, then decodes.
                if (mode == 2) {            // read all data
                    // Reset first so that a read ending early does not leave the lengths of a
                    // previous run in these static fields.
                    rawLength = 0;              // no valid data yet
                    recordCount = 0;            // no snapshot
                    // Four 64 KiB segments; the header checks below reject any layout that would
                    // index past this size.
                    dataBuffer = new byte[256 * 1024]; // raw data
                    // Segment 0 is read in eight requests of 64 blocks each; i is the first block
                    // of a request, so request i fills bytes 128 * i to 128 * i + 8191. The loop
                    // stops on the first failure.
                    for (int i = 0; i < 512 && success; i += 64) { // read first 64k
                        // Each response carries 64 records 133 bytes apart, starting at offset 3.
                        // Only the first 128 bytes of each record are payload and are copied.
                        if (ConverterLink.readSegment((byte) 0, i)) { // read next 8k
                            for (int k = 0; k < 64; k++) { // store it into buffer
                                for (int j = 0; j < 128; j++) {
                                    dataBuffer[(((k + i) << 7) + j)] = ConverterLink.responseBuffer[3 + k * (128 + 5) + j];
                                }
                            }
                            // The whole header arrives in this first request: fixed info in block
                            // 0, the snapshot count in block 1, the probe count in block 2 and the
                            // probe parameters from block 6. The counts parsed here size every
                            // later read.
                            if (i == 0) {       // first 8k block
                                // get number of probes
                                int probe1 = ((dataBuffer[(128 * 2 + 1)] & 0xFF) * 0x100
                                        + (dataBuffer[(128 * 2)] & 0xFF)); // LSB, MSB
                                int probe2 = ((dataBuffer[(128 * 2 + 3)] & 0xFF) * 0x100
                                        + (dataBuffer[(128 * 2 + 2)] & 0xFF)); // LSB, MSB
                                int probe3 = ((dataBuffer[(128 * 2 + 5)] & 0xFF) * 0x100
                                        + (dataBuffer[(128 * 2 + 4)] & 0xFF)); // LSB, MSB
                                // Little-endian copies at 256, 258 and 260 are compared. A value
                                // that at least two copies agree on wins; for example copies 3, 3,
                                // 7 give 3. Three different copies fail the read.
                                if (probe1 == probe2) {
                                    probeCount = probe1;
                                } else if (probe2 == probe3) {
                                    probeCount = probe2;
                                } else if (probe3 == probe1) {
                                    probeCount = probe3;
                                } else {
                                    success = false; // no data
                                }
                                // the probe info area holds up to 8 probes
                                if (!success || probeCount > 8) {
                                    // Leaves the first loop; because success is false, the segment
                                    // loop below does not run either. A count of zero probes is
                                    // accepted.
                                    success = false; // no data
                                    break;
                                }
                                // arrays
                                sampleCounts = new int[probeCount];
                                // Allocated anew on each read, sized to the voted probe count.
                                blockIndex = new int[probeCount];
                                blockCounts = new int[probeCount];
                                // get probes block info
                                for (int k = 0; k < probeCount; k++) {
                                    // Each probe's parameter block at 768 + 128 * k begins with
                                    // three little-endian 16-bit words: sample count, first sample
                                    // block and block count.
                                    sampleCounts[k] = ((dataBuffer[(3 * 256 + (k << 7) + 1)] & 0xFF) * 0x100 // samples number
                                            + (dataBuffer[(3 * 256 + (k << 7))] & 0xFF)); // LSB, MSB
                                    blockIndex[k] = ((dataBuffer[(3 * 256 + (k << 7) + 3)] & 0xFF) * 0x100 // data block
                                            + (dataBuffer[(3 * 256 + (k << 7) + 2)] & 0xFF)); // LSB, MSB
                                    blockCounts[k] = ((dataBuffer[(3 * 256 + (k << 7) + 5)] & 0xFF) * 0x100 // data blocks count
                                            + (dataBuffer[(3 * 256 + (k << 7) + 4)] & 0xFF)); // LSB, MSB
                                } // for k
                                // sample blocks must lie inside the data buffer
                                for (int k = 0; k < probeCount && success; k++) {
                                    // Each probe's sample blocks must end inside dataBuffer.
                                    // Because 14 samples share a block, a probe needs (samples -
                                    // 1) / 14 + 1 blocks: 15 samples need 2 blocks, and 0 samples
                                    // still reserve 1, which is the block decodeMeterData decodes
                                    // after raising the count to one.
                                    if (65536 + 128 * (blockIndex[k] + (sampleCounts[k] - 1) / 14 + 1) > dataBuffer.length) {
                                        success = false; // no data
                                    }
                                }
                                // probeCount is at most 8 here, so the mask is non-zero exactly
                                // when at least one probe exists.
                                if ((probeCount & 0xF) > 0) { // last block
                                    // rawData length for blockCount
                                    rawLength = (14 * (blockCounts[probeCount - 1] + 1));
                                } else {
                                    // With no probes, no sample segment is read.
                                    rawLength = 0;
                                }
                                // get snapshot number
                                int snap1 = ((dataBuffer[(128 + 1)] & 0xFF) * 0x100
                                        + (dataBuffer[(128)] & 0xFF)); // LSB, MSB
                                int snap2 = ((dataBuffer[(128 + 3)] & 0xFF) * 0x100
                                        + (dataBuffer[(128 + 2)] & 0xFF)); // LSB, MSB
                                int snap3 = ((dataBuffer[(128 + 5)] & 0xFF) * 0x100
                                        + (dataBuffer[(128 + 4)] & 0xFF)); // LSB, MSB
                                // Uses the same two-of-three vote on copies at 128, 130 and 132. A
                                // failed vote clears success without a break, so the loop ends
                                // after the progress update below.
                                if (snap1 == snap2) {
                                    recordCount = snap1;
                                } else if (snap2 == snap3) {
                                    recordCount = snap2;
                                } else if (snap3 == snap1) {
                                    recordCount = snap3;
                                } else {
                                    success = false; // no data
                                }
                                // update trx number
                                if (rawLength == 0) {
                                    // No samples means only segment 0 is read.
                                    segCount = 1;
                                } else {
                                    // A segment holds 512 blocks of 14 samples, which is 7168
                                    // slots, and samples start in segment 1. segCount is therefore
                                    // one plus rawLength / 7168 rounded up: rawLength 7168 gives
                                    // 2, and 7182 gives 3.
                                    segCount = 2 + (rawLength - 1) / 7168;
                                }
                                // segments and snapshots must fit the data buffer
                                if (segCount > (dataBuffer.length >> 16)
                                        || 10240 + (recordCount << 7) > dataBuffer.length) {
                                    // More than four segments fails the read. For snapshots, 1968
                                    // ends exactly at 262144 and passes, while 1969 would reach
                                    // 262272 and fails.
                                    success = false; // no data
                                }
                                // terminate the progress bar
                                MiviViaJFrame.progressDialog.dispose();
                                // break if no samples
                                if (rawLength == 0 && recordCount == 0) {
                                    // With neither samples nor snapshots the rest of segment 0 is
                                    // skipped. success stays true, so decodeMeterData still runs,
                                    // with zero probes and zero snapshots.
                                    break;      // exit when no data are present
                                }
                            } // if i ==

                            // update the progress bar
                            MiviViaJFrame.progressBar.setValue((i * 100 / (512 * segCount)));
                        } else {
                            // A failed request ends this loop and prevents the segment loop from
                            // starting.
                            success = false;    // no data
                        }
                    }
                    // Segments 1 to segCount - 1 hold the sample blocks, and segment j lands at j
                    // << 16. Progress counts 512 blocks per segment: with segCount 2, j 1 and i 0
                    // it shows 100 * 512 / 1024 = 50 percent.
                    for (int j = 1; j < segCount && success; j++) { // for all segments
                        for (int i = 0; i < 512 && success; i += 64) { // read 64 block * 128 byte
                            if (ConverterLink.readSegment((byte) j, i)) { // read 8k block
                                // update the progress bar
                                MiviViaJFrame.progressBar.setValue((100 * (i + (j << 9)) / (512 * segCount))); // 512 trx
                                for (int k = 0; k < 64; k++) { // store it into buffer
                                    for (int n = 0; n < 128; n++) {
                                        dataBuffer[((j << 16) + ((k + i) << 7) + n)] = ConverterLink.responseBuffer[3 + k * (128 + 5) + n];
                                    }
                                }
                            } else {
                                success = false; // no data
                            }
                        }
                    }
                    // Decoding runs only after every segment has arrived; a failure anywhere
                    // leaves meterData null.
                    if (success) {
                        decodeMeterData();
                    }
                } else if (mode == 5) {     // set clock
                    // The clock is sent in whole seconds; device timestamps are decoded elsewhere
                    // in this class as seconds times 1000.
                    long sec = MiviViaJFrame.clock.getTime() / 1000; // long seconds
                    if (!ConverterLink.sendClock(sec)) { // send clock failed
                        success = false;                // no data
                    }
                } else if (mode == 6) {     // stop poller
                    if (!ConverterLink.sendStopRequest()) { // send stop request failed
                        success = false;            // no data
                    }
                } else if (mode == 7) {     // read status
                    // Reads only the first request of segment 0, blocks 0 to 63, left in response
                    // form. Payload byte n of block b is therefore at 3 + 133 * b + n.
                    if (ConverterLink.readSegment((byte) 0, 0)) // read status
                    {               // decode it
                        // poller info
                        MeasureStats.statusWord = ConverterLink.readStatus();
                        MeasureStats.firmwareVersion = ConverterLink.getFirmwareVersion();
                        // The fixed-info checksum is a 16-bit sum of the first 26 payload bytes of
                        // block 0, with its low byte at response 29 and its high byte at 30.
                        // decodeMeterData applies the same check to dataBuffer.
                        int chSum = 0;          // checksum calculator
                        for (int k = 0; k < 26; k++) {
                            chSum = chSum + ((int) ConverterLink.responseBuffer[3 + k] & 0xFF);
                        } // for k
                        // checksum from poller
                        if (ConverterLink.responseBuffer[29] == (byte) chSum && ConverterLink.responseBuffer[30] == (byte) (chSum >> 8)) {
                            // The serial number and production date come from the same block 0
                            // positions that decodeMeterData reads.
                            MeasureStats.serialNumber = (((int) ConverterLink.responseBuffer[3 + 5] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[3 + 4] & 0xFF));
                            MeasureStats.productionDate.setTime(1000L * (((int) ConverterLink.responseBuffer[3 + 9] & 0xFF) * 0x1000000 // production date
                                    + ((int) ConverterLink.responseBuffer[3 + 8] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[3 + 7] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[3 + 6] & 0xFF)));
                        } else {
                            // Once this check fails, the status block and counts below are skipped
                            // and sampleLimit is set to 0.
                            success = false;    // no data
                        }
                        if (success) {          // continue
                            // readings and timestamps
                            chSum = 0;          // checksum calculator
                            // Response offset 1865 is 3 + 133 * 14, the start of payload block 14.
                            // Its 28 bytes follow the layout that mode 8 builds, and the 16-bit
                            // checksum sits in the next two bytes.
                            for (int k = 0; k < 28; k++) {
                                chSum = chSum + ((int) ConverterLink.responseBuffer[1865 + k] & 0xFF);
                            } // for k
                            // checksum from poller
                            if (ConverterLink.responseBuffer[1893] == ((byte) chSum) && ConverterLink.responseBuffer[1894] == ((byte) (chSum >> 8))) {
                                // Times are little-endian 16-bit words. Dates are little-endian
                                // 32-bit seconds scaled to milliseconds. Any non-zero word at
                                // payload bytes 12-13 counts as scheduled.
                                MeasureStats.averageTime = (((int) ConverterLink.responseBuffer[1866] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1865] & 0xFF));
                                MeasureStats.sampleTime = (((int) ConverterLink.responseBuffer[1868] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1867] & 0xFF));
                                MeasureStats.timeoutSeconds = ((int) ConverterLink.responseBuffer[1892] & 0xFF) * 0x100
                                        + (((int) ConverterLink.responseBuffer[1891] & 0xFF)); // connection timeout
                                MeasureStats.monitoringScheduled = (((int) ConverterLink.responseBuffer[1878] & 0xFF) * 0x100
                                        + ((int) ConverterLink.responseBuffer[1877] & 0xFF)) != 0;
                                MeasureStats.startDate.setTime(1000L * (((int) ConverterLink.responseBuffer[1872] & 0xFF) * 0x1000000 // start date
                                        + ((int) ConverterLink.responseBuffer[1871] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[1870] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1869] & 0xFF)));
                                MeasureStats.endDate.setTime(1000L * (((int) ConverterLink.responseBuffer[1876] & 0xFF) * 0x1000000 // end date
                                        + ((int) ConverterLink.responseBuffer[1875] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[1874] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1873] & 0xFF)));
                                // The three readings are little-endian IEEE float bits at payload
                                // bytes 14, 18 and 22.
                                MeasureStats.tempValue = Float.intBitsToFloat(((int) ConverterLink.responseBuffer[1882] & 0xFF) * 0x1000000 // temperature
                                        + ((int) ConverterLink.responseBuffer[1881] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[1880] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1879] & 0xFF));
                                MeasureStats.avgValue = Float.intBitsToFloat(((int) ConverterLink.responseBuffer[1886] & 0xFF) * 0x1000000 // average
                                        + ((int) ConverterLink.responseBuffer[1885] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[1884] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1883] & 0xFF));
                                MeasureStats.isoValue = Float.intBitsToFloat(((int) ConverterLink.responseBuffer[1890] & 0xFF) * 0x1000000 // iso
                                        + ((int) ConverterLink.responseBuffer[1889] & 0xFF) * 0x10000 + ((int) ConverterLink.responseBuffer[1888] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[1887] & 0xFF));
                            } else {
                                // A bad checksum here leaves the earlier MeasureStats fields
                                // updated but stops the count reads below.
                                success = false; // no data
                            }
                        }
                        // Payload bytes 0 to 5 of block 2 and of block 1 hold three copies each of
                        // the probe count and of the snapshot count. These are the same copies
                        // that read-all mode votes on at 256 and 128.
                        if (success) {          // continue
                            // max index and iso minimum index, stored three times
                            int index1 = ((int) ConverterLink.responseBuffer[270] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[269] & 0xFF);
                            int index2 = ((int) ConverterLink.responseBuffer[272] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[271] & 0xFF);
                            int index3 = ((int) ConverterLink.responseBuffer[274] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[273] & 0xFF);
                            if (index1 == index2) {
                                MeasureStats.monitoringCount = (index1);
                            } else if (index2 == index3) {
                                MeasureStats.monitoringCount = (index2);
                            } else if (index3 == index1) {
                                MeasureStats.monitoringCount = (index3);
                            } else {
                                // Three different copies fail the status read, just as in read-all
                                // mode.
                                success = false; // no data
                            }
                            index1 = ((int) ConverterLink.responseBuffer[137] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[136] & 0xFF);
                            index2 = ((int) ConverterLink.responseBuffer[139] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[138] & 0xFF);
                            index3 = ((int) ConverterLink.responseBuffer[141] & 0xFF) * 0x100 + ((int) ConverterLink.responseBuffer[140] & 0xFF);
                            if (index1 == index2) {
                                MeasureStats.snapshotCount = (index1);
                            } else if (index2 == index3) {
                                MeasureStats.snapshotCount = (index2);
                            } else if (index3 == index1) {
                                MeasureStats.snapshotCount = (index3);
                            } else {
                                success = false; // no data
                            }
                        }
                        // number of samples buffered when iso max is reached
                        if (MeasureStats.monitoringCount > 0 && success) {
                            // Reads bytes 4-5 of payload block 5 + monitoringCount. Block 6 is the
                            // first parameter block, so this is the last one's block count field,
                            // the value rawLength comes from. For example, a count of 2 reads
                            // block 7 at response offsets 938 and 939.
                            MeasureStats.sampleLimit = ((int) ConverterLink.responseBuffer[8 + (5 + MeasureStats.monitoringCount) * 133] & 0xFF) * 0x100
                                    + (((int) ConverterLink.responseBuffer[7 + (5 + MeasureStats.monitoringCount) * 133] & 0xFF)); // sample limit
                        } else {
                            MeasureStats.sampleLimit = 0; // not required
                        }
                    } else {
                        // The status request itself failed, so none of the MeasureStats fields
                        // above were read.
                        success = false;        // no data
                    }
                } else if (mode == 8) {     // write monitoring parameters
                    // Bytes not assigned stay zero. The layout matches payload block 14 as mode 7
                    // reads it.
                    byte[] block = new byte[128]; // acquisition parameters
                    block[0] = (byte) MeasureStats.averageTime;
                    block[1] = (byte) (MeasureStats.averageTime >> 8);
                    block[2] = (byte) MeasureStats.sampleTime;
                    block[3] = (byte) (MeasureStats.sampleTime >> 8);
                    block[26] = (byte) MeasureStats.timeoutSeconds; // timeout
                    block[27] = (byte) (MeasureStats.timeoutSeconds >> 8);
                    // Both bytes are written as 0xFF or both as 0x00; mode 7 treats any non-zero
                    // word as scheduled.
                    block[12] = (byte) (MeasureStats.monitoringScheduled ? 0xFF : 0x00); // measurement state
                    block[13] = (byte) (MeasureStats.monitoringScheduled ? 0xFF : 0x00);
                    // Dates are written as little-endian 32-bit seconds, so any millisecond part
                    // is dropped.
                    long sec = MeasureStats.startDate.getTime() / 1000; // start date
                    block[4] = (byte) (sec & 0xFF);
                    block[5] = (byte) ((sec >> 8) & 0xFF);
                    block[6] = (byte) ((sec >> 16) & 0xFF);
                    block[7] = (byte) ((sec >> 24) & 0xFF);
                    sec = MeasureStats.endDate.getTime() / 1000; // end date
                    block[8] = (byte) (sec & 0xFF);
                    block[9] = (byte) ((sec >> 8) & 0xFF);
                    block[10] = (byte) ((sec >> 16) & 0xFF);
                    block[11] = (byte) ((sec >> 24) & 0xFF);
                    int bits = Float.floatToIntBits(MeasureStats.tempValue); // temperature
                    block[14] = (byte) (bits);
                    block[15] = (byte) ((bits >> 8));
                    block[16] = (byte) ((bits >> 16));
                    block[17] = (byte) ((bits >> 24));
                    bits = Float.floatToIntBits(MeasureStats.avgValue); // average
                    block[18] = (byte) (bits);
                    block[19] = (byte) ((bits >> 8));
                    block[20] = (byte) ((bits >> 16));
                    block[21] = (byte) ((bits >> 24));
                    bits = Float.floatToIntBits(MeasureStats.isoValue); // iso
                    block[22] = (byte) (bits);
                    block[23] = (byte) ((bits >> 8));
                    block[24] = (byte) ((bits >> 16));
                    block[25] = (byte) ((bits >> 24));
                    // 16-bit sum of bytes 0 to 27, stored low byte in 28 and high byte in 29. For
                    // example, averageTime 300 alone gives bytes 0x2C and 0x01, sum 45, so byte 28
                    // is 45 and byte 29 is 0.
                    int chSum = 0;
                    for (int i = 0; i < 28; i++) {
                        chSum = chSum + ((int) block[i] & 0xFF);
                    }
                    block[28] = (byte) (chSum);
                    block[29] = (byte) (chSum >> 8);
                    // A failed write clears success, so the error dialog below is shown when
                    // showErrors is set.
                    if (!ConverterLink.writeBlock(block)) {
                        success = false;        // no data
                    }
                }
            } else if ((ConverterLink.readStatus()) != 0x0210) {
                // A status of exactly 0x0210 matches neither branch: the label stays as it was, no
                // action runs and success stays true.
                MiviViaJFrame.deviceLabel.setText("Unknown Device"); // unsupported meter
            }

            // After any failure in the device branch an error dialog follows when showErrors is
            // set. In read-all mode the progress dialog is disposed first and serves as the
            // dialog's owner.
            if (!success && showErrors) {
                if (mode == 2) {
                    MiviViaJFrame.progressDialog.dispose(); // terminate the progress bar
                    MiviViaJFrame.progressDialog.dispose(); // close it
                    JOptionPane.showMessageDialog(MiviViaJFrame.progressDialog, // message to user
                            "Communication Error!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    MiviViaJFrame.progressDialog.dispose(); // terminate the progress bar
                    JOptionPane.showMessageDialog(parent, // message to user
                            "Communication Error!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // progressDialog is disposed in every mode on this path, and the port is closed last.
        if (mode == 2) {
            MiviViaJFrame.progressDialog.dispose(); // close it
        }
        MiviViaJFrame.progressDialog.dispose(); // terminate the progress bar
        ConverterLink.close();              // close port
    } // run

    /**
     * decode all meter data
     */
    private void decodeMeterData() {
        // Builds meterData from dataBuffer using probeCount, sampleCounts, blockIndex and
        // recordCount as run left them. It decodes fixed info, then each probe's info, tables,
        // parameters and samples, then the snapshots. A failed checksum only sets a corruption
        // flag and decoding goes on; the warnings are shown at the end. disabled has 8 entries
        // because run rejects more than 8 probes.
        boolean[] disabled = new boolean[8];

        for (int j = 0; j < probeCount; j++) {
            // A probe reporting zero samples is decoded as one sample, taken from the single block
            // that the bounds check in run already reserved. It is flagged through acqParCorrupt
            // once MeterData exists, which later raises a warning for it. This rewrites the static
            // sampleCounts entry.
            if (sampleCounts[j] == 0) {
                sampleCounts[j] = 1;
                disabled[j] = true;
            }
        }

        // Built after the zero counts are raised, so it receives the adjusted counts.
        meterData = new MeterData(probeCount, // create a new MeterData object
                sampleCounts, 32, recordCount);

        // The per-probe flags can only be set once meterData exists, hence this second loop.
        for (int j = 0; j < probeCount; j++) { // check for empty samples
            if (disabled[j]) {
                meterData.acqParCorrupt[j] = true;
            }
        }

        // The name is set only for the SM40G status, while partNumber keeps the whole status word.
        if ((ConverterLink.readStatus() & 0x3FFF) == 0x0110) {
            meterData.name = "SM40G";       // short name
        }
        meterData.partNumber = ConverterLink.readStatus(); // part number
        meterData.firmwareVer = ConverterLink.getFirmwareVersion(); // firmware version

        // Fixed info in block 0: bytes 0 to 25 are checked against the 16-bit sum in bytes 26 and
        // 27. The serial number is in 4-5, the production and test dates are little-endian seconds
        // in 6-9 and 10-13, and three 32-bit little-endian RMS offsets fill 14 to 25.
        int chSum = 0;                      // checksum calculator
        for (int i = 0; i < 26; i++) {
            chSum = chSum + ((int) dataBuffer[i] & 0xFF);
        } // for i
        if ((dataBuffer[26] != (byte) chSum)
                || (dataBuffer[27] != (byte) (chSum >> 8))) { // checksum
            // This flag later replaces all other warnings with a single one.
            meterData.fixDatCorrupt = true; // data corrupted
        }

        // get the serial number
        meterData.serialNumber = (((int) dataBuffer[5] & 0xFF) * 0x100
                + ((int) dataBuffer[4] & 0xFF)); // LSB, MSB
        // prod date
        meterData.prodDate.setTime(1000L * (((int) dataBuffer[9] & 0xFF) * 0x1000000 + ((int) dataBuffer[8] & 0xFF) * 0x10000
                + ((int) dataBuffer[7] & 0xFF) * 0x100 + ((int) dataBuffer[6] & 0xFF)));
        // test date
        meterData.testDate.setTime(1000L * (((int) dataBuffer[13] & 0xFF) * 0x1000000 + ((int) dataBuffer[12] & 0xFF) * 0x10000
                + ((int) dataBuffer[11] & 0xFF) * 0x100 + ((int) dataBuffer[10] & 0xFF)));
        // RMS offsets
        meterData.xRmsOffset = ((int) dataBuffer[17] & 0xFF) * 0x1000000 + ((int) dataBuffer[16] & 0xFF) * 0x10000
                + ((int) dataBuffer[15] & 0xFF) * 0x100 + ((int) dataBuffer[14] & 0xFF);
        meterData.yRmsOffset = ((int) dataBuffer[21] & 0xFF) * 0x1000000 + ((int) dataBuffer[20] & 0xFF) * 0x10000
                + ((int) dataBuffer[19] & 0xFF) * 0x100 + ((int) dataBuffer[18] & 0xFF);
        meterData.zRmsOffset = ((int) dataBuffer[25] & 0xFF) * 0x1000000 + ((int) dataBuffer[24] & 0xFF) * 0x10000
                + ((int) dataBuffer[23] & 0xFF) * 0x100 + ((int) dataBuffer[22] & 0xFF);

        // decode probe data
        for (int j = 0; j < probeCount; j++) {
            // get probe info
            chSum = 0;                      // checksum calculator
            // Each probe owns a 1024-byte area at 2048 + 1024 * j: a 256-byte info part, followed
            // by the X, Y and Z tables at +256, +512 and +768. The info checksum covers bytes 0 to
            // 33, which include the three table checksums at 28 to 33, and is stored at 34 and 35.
            for (int i = 0; i < 34; i++) {
                chSum = chSum + ((int) dataBuffer[2048 + (j << 10) + i] & 0xFF);
            } // for i
            if ((dataBuffer[(2082 + (j << 10))] != (byte) chSum)
                    || (dataBuffer[(2083 + (j << 10))] != (byte) (chSum >> 8))) {
                meterData.probeDatCorrupt[j] = true; // data corrupted
            }
            // get probe SN and test / product date
            meterData.pNProbe[j] = (((int) dataBuffer[(2048 + (j << 10) + 1)] & 0xFF) * 0x100 // PN
                    + ((int) dataBuffer[(2048 + (j << 10))] & 0xFF)); // LSB, MSB
            // The info part holds the part number in bytes 0-1, the serial number in 2-3, and the
            // production and test dates as little-endian seconds in 4-7 and 8-11.
            meterData.sNProbe[j] = (((int) dataBuffer[(2048 + (j << 10) + 3)] & 0xFF) * 0x100 // SN
                    + ((int) dataBuffer[(2048 + (j << 10) + 2)] & 0xFF)); // LSB, MSB
            meterData.prodDateProbe[j].setTime(1000L * (((int) dataBuffer[(2048 + (j << 10) + 7)] & 0xFF) * 0x1000000 // product date
                    + ((int) dataBuffer[(2048 + (j << 10) + 6)] & 0xFF) * 0x10000
                    + ((int) dataBuffer[(2048 + (j << 10) + 5)] & 0xFF) * 0x100
                    + ((int) dataBuffer[(2048 + (j << 10) + 4)] & 0xFF)));
            meterData.testDateProbe[j].setTime(1000L * (((int) dataBuffer[(2048 + (j << 10) + 11)] & 0xFF) * 0x1000000 // test date
                    + ((int) dataBuffer[(2048 + (j << 10) + 10)] & 0xFF) * 0x10000
                    + ((int) dataBuffer[(2048 + (j << 10) + 9)] & 0xFF) * 0x100
                    + ((int) dataBuffer[(2048 + (j << 10) + 8)] & 0xFF)));
            // probe type
            byte[] buffer;                  // byte buffer array
            buffer = new byte[16];
            // The probe type is up to 16 bytes from offset 12, ending at the first zero byte.
            int k = 0;
            while (k < buffer.length
                    && dataBuffer[2048 + (j << 10) + 12 + k] != 0) {
                buffer[k] = dataBuffer[2048 + (j << 10)
                        + 12 + k];
                k++;
            } // while k
            meterData.infoProbe[j] = new String(buffer); // type info of the probe
            // substring(0, k) drops the unfilled zero bytes, so a 5-byte type gives a 5-character
            // string.
            meterData.infoProbe[j] = meterData.infoProbe[j].substring(0, k); // terminate string
            // let's check out the three LUT tables
            chSum = 0;                      // checksum calculator
            // The X table is 256 bytes; its 16-bit sum is checked against info bytes 28 and 29.
            for (int i = 0; i < 256; i++) {
                chSum = chSum + ((int) dataBuffer[2304 + (j << 10) + i] & 0xFF);
            } // for i
            if ((dataBuffer[(2076 + (j << 10))] != (byte) chSum)
                    || (dataBuffer[(2077 + (j << 10))] != (byte) (chSum >> 8))) {
                meterData.lutXCorrupt[j] = true; // data corrupted
            }
            // Each table row is 8 bytes: a 24-bit little-endian raw reading in bytes 0 to 2, byte
            // 3 unread, and float output bits in bytes 4 to 7, so row 3 starts at +24. The 256
            // bytes fit 32 rows, of which nRow are read.
            for (int i = 0; i < meterData.lutX[j].nRow; i++) {
                meterData.lutX[j].rawAD[i] = (((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 2)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 1)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2304 + (j << 10) + (i << 3))] & 0xFF));
                meterData.lutX[j].outVal[i] = Float.intBitsToFloat(((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 7)] & 0xFF) * 0x1000000
                        + ((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 6)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 5)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2304 + (j << 10) + (i << 3) + 4)] & 0xFF));
            } // for i
            // checksum calculator
            chSum = 0;
            // The Y table uses the same row format; its checksum is in info bytes 30 and 31.
            for (int i = 0; i < 256; i++) {
                chSum = chSum + ((int) dataBuffer[2560 + (j << 10) + i] & 0xFF);
            } // for i
            if ((dataBuffer[(2078 + (j << 10))] != (byte) chSum)
                    || (dataBuffer[(2079 + (j << 10))] != (byte) (chSum >> 8))) {
                meterData.lutYCorrupt[j] = true; // data corrupted
            }
            for (int i = 0; i < meterData.lutY[j].nRow; i++) {
                meterData.lutY[j].rawAD[i] = (((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 2)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 1)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2560 + (j << 10) + (i << 3))] & 0xFF));
                meterData.lutY[j].outVal[i] = Float.intBitsToFloat(((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 7)] & 0xFF) * 0x1000000
                        + ((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 6)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 5)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2560 + (j << 10) + (i << 3) + 4)] & 0xFF));
            } // for i
            // checksum calculator
            chSum = 0;
            // The Z table uses the same row format; its checksum is in info bytes 32 and 33.
            for (int i = 0; i < 256; i++) {
                chSum = chSum + ((int) dataBuffer[2816 + (j << 10) + i] & 0xFF);
            } // for i
            if ((dataBuffer[(2080 + (j << 10))] != (byte) chSum)
                    || (dataBuffer[(2081 + (j << 10))] != (byte) (chSum >> 8))) {
                meterData.lutZCorrupt[j] = true; // data corrupted
            }
            for (int i = 0; i < meterData.lutZ[j].nRow; i++) {
                meterData.lutZ[j].rawAD[i] = (((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 2)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 1)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2816 + (j << 10) + (i << 3))] & 0xFF));
                meterData.lutZ[j].outVal[i] = Float.intBitsToFloat(((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 7)] & 0xFF) * 0x1000000
                        + ((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 6)] & 0xFF) * 0x10000
                        + ((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 5)] & 0xFF) * 0x100
                        + ((int) dataBuffer[(2816 + (j << 10) + (i << 3) + 4)] & 0xFF));
            } // for i
            // checksum calculator
            chSum = 0;
            // Parameter block bytes 0 to 65 are summed, with the result checked against bytes 66
            // and 67. The range includes the 32-bit sample checksum in bytes 62 to 65.
            for (int i = 0; i < 66; i++) {
                chSum = chSum + ((int) dataBuffer[768 + (j << 7) + i] & 0xFF);
            } // for i
            // checksum
            if ((dataBuffer[(834 + (j << 7))] != (byte) chSum)
                    || (dataBuffer[(835 + (j << 7))] != (byte) (chSum >> 8))) {
                meterData.acqParCorrupt[j] = true; // data corrupted
            }
            // Sample period in 6-7, keyboard stop in 8-9, acquisition date in seconds in 10-13,
            // and filter, GPS and lock flags in 14 to 19. Any non-zero word counts as set.
            meterData.tSample[j] = ((int) dataBuffer[(768 + (j << 7) + 7)] & 0xFF) * 0x100 // sample period
                    + ((int) dataBuffer[(768 + (j << 7) + 6)] & 0xFF); // LSB, MSB
            meterData.keybStop[j] = (((int) dataBuffer[(768 + (j << 7) + 9)] & 0xFF) * 0x100 // keyboard stop
                    + ((int) dataBuffer[(768 + (j << 7) + 8)] & 0xFF)) != 0; // LSB, MSB
            meterData.acquDate[j].setTime(1000L * (((int) dataBuffer[(768 + (j << 7) + 13)] & 0xFF) * 0x1000000 // acquisition date
                    + ((int) dataBuffer[(768 + (j << 7) + 12)] & 0xFF) * 0x10000
                    + ((int) dataBuffer[(768 + (j << 7) + 11)] & 0xFF) * 0x100
                    + ((int) dataBuffer[(768 + (j << 7) + 10)] & 0xFF)));
            meterData.flagFilter[j] = (((int) dataBuffer[(768 + (j << 7) + 15)] & 0xFF) * 0x100 // filter
                    + ((int) dataBuffer[(768 + (j << 7) + 14)] & 0xFF)) != 0; // LSB, MSB
            meterData.flagGps[j] = (((int) dataBuffer[(768 + (j << 7) + 17)] & 0xFF) * 0x100 // gps info
                    + ((int) dataBuffer[(768 + (j << 7) + 16)] & 0xFF)) != 0; // LSB, MSB
            meterData.gpsLocked[j] = (((int) dataBuffer[(768 + (j << 7) + 19)] & 0xFF) * 0x100 // gps lock
                    + ((int) dataBuffer[(768 + (j << 7) + 18)] & 0xFF)) != 0; // LSB, MSB
            // Latitude is up to 11 bytes from offset 20 and longitude up to 12 from offset 32,
            // each copy stopping at a zero byte. The String is built from the whole buffer, so
            // unfilled positions remain zero characters.
            buffer = new byte[11];
            k = 0;
            while (k < buffer.length
                    && dataBuffer[768 + (j << 7) + 20 + k] != 0) {
                buffer[k] = dataBuffer[768 + (j << 7)
                        + 20 + k];
                k++;
            } // while k
            meterData.gpsLAT[j] = new String(buffer); // gps latitude of the probe
            buffer = new byte[12];
            k = 0;
            while (k < buffer.length
                    && dataBuffer[768 + (j << 7) + 32 + k] != 0) {
                buffer[k] = dataBuffer[768 + (j << 7)
                        + 32 + k];
                k++;
            } // while k
            meterData.gpsLONG[j] = new String(buffer); // gps longitude of the probe
            // GPS date and time are 6 bytes each from offsets 44 and 50, copied without checking
            // for a zero byte.
            buffer = new byte[6];
            k = 0;
            while (k < buffer.length) {
                buffer[k] = dataBuffer[768 + (j << 7)
                        + 44 + k];
                k++;
            } // while k
            meterData.gpsDATE[j] = new String(buffer); // gps date info of the probe
            buffer = new byte[6];
            k = 0;
            while (k < buffer.length) {
                buffer[k] = dataBuffer[768 + (j << 7)
                        + 50 + k];
                k++;
            } // while k
            meterData.gpsTIME[j] = new String(buffer); // gps time info of the probe
            // The GPS lock date is little-endian seconds in bytes 56 to 59, and the averaging time
            // is in 60-61.
            meterData.gpsDate[j].setTime(1000L * (((int) dataBuffer[(768 + (j << 7) + 59)] & 0xFF) * 0x1000000 // gps locked date
                    + ((int) dataBuffer[(768 + (j << 7) + 58)] & 0xFF) * 0x10000
                    + ((int) dataBuffer[(768 + (j << 7) + 57)] & 0xFF) * 0x100
                    + ((int) dataBuffer[(768 + (j << 7) + 56)] & 0xFF)));
            meterData.tAvg[j] = ((int) dataBuffer[(768 + (j << 7) + 61)] & 0xFF) * 0x100 // averaging time
                    + ((int) dataBuffer[(768 + (j << 7) + 60)] & 0xFF); // LSB, MSB
            // checksum calculator
            chSum = 0;
            // The sample checksum is a 32-bit byte sum over every block of the probe, with the
            // block count found as in run's bounds check. It is compared with the four
            // little-endian bytes at parameter offsets 62 to 65.
            for (int i = 0; i < 128 * ((sampleCounts[j] - 1) / 14 + 1); i++) {
                chSum = chSum + ((int) dataBuffer[65536 + 128 * blockIndex[j] + i] & 0xFF);
            }
            if ((dataBuffer[(830 + (j << 7))] != (byte) chSum)
                    || (dataBuffer[(831 + (j << 7))] != (byte) (chSum >> 8))
                    || (dataBuffer[(832 + (j << 7))] != (byte) (chSum >> 16))
                    || (dataBuffer[(833 + (j << 7))] != chSum >> 24)) {
                // Only this probe is marked; its samples are still decoded below.
                meterData.acqDatCorrupt[j] = true; // data corrupted
            }
            // t0 and t1 are the time references of the current block and the next one, used to
            // interpolate a time for each sample.
            float t0 = 0.0f;            // tref01
            float t1 = 0.0f;            // tref01
            double windowSumSquares = 0.0; // sum of square
            int windowSize;               // samples in the averaging window
            // Samples per averaging window, computed as tAvg / tSample with integer division and
            // raised to 1 when tAvg is below tSample. For example, tAvg 60 and tSample 4 give 15.
            if ((windowSize = (meterData.tAvg[j] / meterData.tSample[j])) == 0) {
                windowSize = 1;
            }
            // Sample i lives in block i / 14 of the probe, at 9 * (i % 14) within that block:
            // three 24-bit little-endian raw readings for x, y and z, each converted by convLut
            // with that axis's table. Bytes 126-127 of each block carry a time reference. For
            // example, i = 17 in a probe starting at block 3 sits at 65536 + 128 + 27 + 384 =
            // 66075.
            for (int i = 0; i < meterData.acquDat[j].nSample; i++) {
                // 14 samples of 9 bytes in each 128 byte block
                int ind = 65536
                        + 128 * (i / 14)
                        + 9 * (i % 14)
                        + 128 * blockIndex[j]; // index
                // get x
                meterData.acquDat[j].x[i] = meterData.convLut(
                        ((int) dataBuffer[ind + 2] & 0xFF) * 0x10000
                        + ((int) dataBuffer[ind + 1] & 0xFF) * 0x100
                        + ((int) dataBuffer[ind] & 0xFF),
                        meterData.lutX[j]);
                // get y
                meterData.acquDat[j].y[i] = meterData.convLut(
                        ((int) dataBuffer[ind + 5] & 0xFF) * 0x10000
                        + ((int) dataBuffer[ind + 4] & 0xFF) * 0x100
                        + ((int) dataBuffer[ind + 3] & 0xFF),
                        meterData.lutY[j]);
                // get z
                meterData.acquDat[j].z[i] = meterData.convLut(
                        ((int) dataBuffer[ind + 8] & 0xFF) * 0x10000
                        + ((int) dataBuffer[ind + 7] & 0xFF) * 0x100
                        + ((int) dataBuffer[ind + 6] & 0xFF),
                        meterData.lutZ[j]);
                // compute iso
                double a = meterData.acquDat[j].x[i] * meterData.acquDat[j].x[i]
                        + meterData.acquDat[j].y[i] * meterData.acquDat[j].y[i]
                        + meterData.acquDat[j].z[i] * meterData.acquDat[j].z[i];
                // iso is the magnitude of the x, y, z vector.
                meterData.acquDat[j].iso[i] = (float) Math.sqrt(a);
                // At the first sample of a block, ind is the block start, so ind + 126 reads that
                // block's time word in hundredths of a second. t1 is the next block's word unless
                // this is the probe's last block; with 30 samples, for example, the last block is
                // 29 / 14 = 2.
                if (i % 14 == 0) {
                    t0 = (((int) dataBuffer[ind + 127] & 0xFF) * 0x100 // little endian format
                            + ((int) dataBuffer[ind + 126] & 0xFF)) // tref MEMS Controller
                            / 100.0F; // centesimals of s
                    if ((i / 14) < ((meterData.acquDat[j].nSample - 1) / 14)) {
                        t1 = (((int) dataBuffer[ind + 127 + 128] & 0xFF) * 0x100 // little endian format
                                + ((int) dataBuffer[ind + 126 + 128] & 0xFF)) // tref MEMS Controller
                                / 100.0F; // centesimals of s
                    } else {
                        t1 = t0;        // same value
                    }
                }
                // Times are linearly interpolated within a block and then rounded to tenths. For
                // example, t0 12.00, t1 13.40 and i % 14 = 5 give 12.0 + 1.4 * 5 / 14 = 12.5.
                meterData.acquDat[j].t[i] = t0
                        + (t1 - t0) * (i % 14) / 14.0F;
                // only tenths
                meterData.acquDat[j].t[i] = Math.round(meterData.acquDat[j].t[i] * 10.0F) / 10.0F;
                // mobile sum of square
                windowSumSquares += meterData.acquDat[j].iso[i] * meterData.acquDat[j].iso[i]; // mobile square
                // Running sum of iso squared: once i reaches windowSize, the sample leaving the
                // window is subtracted, so rms[i] covers iso[i - windowSize + 1] to iso[i]. For
                // example, with windowSize 3, rms[0] to rms[2] are -1 and rms[3] comes from iso[1]
                // to iso[3].
                if (i >= windowSize) {
                    windowSumSquares -= meterData.acquDat[j].iso[i - windowSize] * meterData.acquDat[j].iso[i - windowSize]; // mobile square
                    // compute rms
                    meterData.acquDat[j].rms[i] = (float) Math.sqrt(windowSumSquares / windowSize);
                } else {
                    // Marks samples with no full window yet; if every entry is -1, rmsmax below is
                    // -1 as well.
                    meterData.acquDat[j].rms[i] = -1;
                }
            } // for i
            // get max rms
            float[] sorted = Arrays.copyOf(meterData.acquDat[j].rms, meterData.acquDat[j].nSample);
            // Sorting a copy leaves rms in sample order; the last element is the maximum.
            Arrays.sort(sorted);
            meterData.acquDat[j].rmsmax = sorted[meterData.acquDat[j].nSample - 1];
            // get statistics of iso peaks
            sorted = Arrays.copyOf(meterData.acquDat[j].iso, meterData.acquDat[j].nSample);
            // Minimum, maximum and median of iso come from a sorted copy.
            Arrays.sort(sorted);
            meterData.acquDat[j].min = sorted[0];
            meterData.acquDat[j].max = sorted[meterData.acquDat[j].nSample - 1];
            // An even count averages the two middle values, so sorted values 1, 2, 3, 4 give 2.5.
            if ((meterData.acquDat[j].nSample % 2) == 1) {
                meterData.acquDat[j].median
                        = sorted[meterData.acquDat[j].nSample / 2];
            } else {
                meterData.acquDat[j].median
                        = 0.5f * (sorted[meterData.acquDat[j].nSample / 2 - 1]
                        + sorted[meterData.acquDat[j].nSample / 2]);
            }
        } // for j

        // decode snapshots
        boolean snapCorrupt = false;
        // Snapshot j occupies 128 bytes at 10240 + 128 * j. Bytes 0 to 125 are summed into a
        // 16-bit checksum stored at 126 and 127, and float fields are little-endian IEEE bits. A
        // failure marks that snapshot and raises one shared warning.
        for (int j = 0; j < meterData.oneshot.length; j++) {
            // let's check out events
            chSum = 0;                  // checksum calculator
            for (int i = 0; i < 126; i++) {
                chSum = chSum + ((int) dataBuffer[10240 + (j << 7) + i] & 0xFF);
            } // for i
            if ((dataBuffer[(10240 + (j << 7) + 126)] != (byte) chSum)
                    || (dataBuffer[(10240 + (j << 7) + 127)] != (byte) (chSum >> 8))) {
                meterData.oneshot[j].dataCorrupt = true; // data corrupted
                // Remembered across all snapshots so that at most one snapshot warning is shown.
                snapCorrupt = true;
            }
            // ex
            meterData.oneshot[j].ex = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 3] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 2] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 1] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7)] & 0xFF));
            // ey
            meterData.oneshot[j].ey = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 7] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 6] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 5] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 4] & 0xFF));
            // ez
            meterData.oneshot[j].ez = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 11] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 10] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 9] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 8] & 0xFF));
            // eiso
            meterData.oneshot[j].eiso = (float) Math.sqrt(meterData.oneshot[j].ex * meterData.oneshot[j].ex
                    + meterData.oneshot[j].ey * meterData.oneshot[j].ey
                    + meterData.oneshot[j].ez * meterData.oneshot[j].ez);
            // eavg
            meterData.oneshot[j].eavg = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 15] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 14] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 13] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 12] & 0xFF));
            // emax
            meterData.oneshot[j].emax = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 19] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 18] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 17] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 16] & 0xFF));
            // temper
            meterData.oneshot[j].temper = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 23] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 22] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 21] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 20] & 0xFF));
            // Temperature is rounded to tenths, so 23.46 becomes 23.5.
            meterData.oneshot[j].temper = Math.round(meterData.oneshot[j].temper * 10.0F) / 10.0F;
            // vbatt
            meterData.oneshot[j].vbatt = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 27] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 26] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 25] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 24] & 0xFF));
            // shiftFlag
            meterData.oneshot[j].shiftFlag = ((int) dataBuffer[10240 + (j << 7) + 29] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 28] & 0xFF);
            // modeFlag
            meterData.oneshot[j].modeFlag = (((int) dataBuffer[10240 + (j << 7) + 31] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 30] & 0xFF)) != 0;
            // infoSnap
            meterData.oneshot[j].infoSnap = ((int) dataBuffer[10240 + (j << 7) + 39] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 38] & 0xFF);
            // alarmThresh;
            meterData.oneshot[j].alarmThresh = Float.intBitsToFloat(((int) dataBuffer[10240 + (j << 7) + 43] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 42] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 41] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 40] & 0xFF));
            // alarmFlag
            meterData.oneshot[j].alarmFlag = ((int) dataBuffer[10240 + (j << 7) + 44] & 0xFF) != 0;
            // backLightStat
            meterData.oneshot[j].backLightStat = (((int) dataBuffer[10240 + (j << 7) + 47] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 46] & 0xFF)) != 0;
            // buzzerStat
            meterData.oneshot[j].buzzerStat = (((int) dataBuffer[10240 + (j << 7) + 49] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 48] & 0xFF)) != 0;
            // tavg
            meterData.oneshot[j].tavg = ((int) dataBuffer[10240 + (j << 7) + 51] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 50] & 0xFF);
            // avgGood
            meterData.oneshot[j].avgGood = (((int) dataBuffer[10240 + (j << 7) + 53] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 52] & 0xFF)) != 0;
            // create the dateMax
            meterData.oneshot[j].dateMax.setTime(1000L * (((int) dataBuffer[10240 + (j << 7) + 57] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 56] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 55] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 54] & 0xFF)));
            // create the rtc_counter
            meterData.oneshot[j].rtc_Counter.setTime(1000L * (((int) dataBuffer[10240 + (j << 7) + 61] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 60] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 59] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 58] & 0xFF)));
            // pNProbe
            meterData.oneshot[j].pNProbe = (((int) dataBuffer[10240 + (j << 7) + 63] & 0xFF) * 0x100 // PN
                    + ((int) dataBuffer[10240 + (j << 7) + 62] & 0xFF)); // LSB, MSB
            // sNProbe
            meterData.oneshot[j].sNProbe = (((int) dataBuffer[10240 + (j << 7) + 65] & 0xFF) * 0x100 // SN
                    + ((int) dataBuffer[10240 + (j << 7) + 64] & 0xFF)); // LSB, MSB
            // prodDateProbe
            meterData.oneshot[j].prodDateProbe.setTime(1000L * (((int) dataBuffer[10240 + (j << 7) + 69] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 68] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 67] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 66] & 0xFF)));
            // testDateProbe
            meterData.oneshot[j].testDateProbe.setTime(1000L * (((int) dataBuffer[10240 + (j << 7) + 73] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 72] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 71] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 70] & 0xFF)));
            // flagFilter
            meterData.oneshot[j].flagFilter = (((int) dataBuffer[10240 + (j << 7) + 75] & 0xFF) * 0x100 // filter
                    + ((int) dataBuffer[10240 + (j << 7) + 74] & 0xFF)) != 0; // LSB, MSB
            // flagGps
            meterData.oneshot[j].flagGps = (((int) dataBuffer[10240 + (j << 7) + 77] & 0xFF) * 0x100 // gps info
                    + ((int) dataBuffer[10240 + (j << 7) + 76] & 0xFF)) != 0; // LSB, MSB
            // gpsLocked
            meterData.oneshot[j].gpsLocked = (((int) dataBuffer[10240 + (j << 7) + 79] & 0xFF) * 0x100 // gps lock
                    + ((int) dataBuffer[10240 + (j << 7) + 78] & 0xFF)) != 0; // LSB, MSB
            // gpsLAT;
            byte[] buffer = new byte[11];
            // Snapshot GPS strings: latitude is up to 11 bytes from 80, longitude up to 12 from
            // 92, and date and time up to 6 each from 104 and 110. Unlike the probe GPS date and
            // time, all four stop at a zero byte, and each String spans its whole buffer.
            int k = 0;
            while (k < buffer.length
                    && dataBuffer[10240 + (j << 7) + 80 + k] != 0) {
                buffer[k] = dataBuffer[10240 + (j << 7) + 80 + k];
                k++;
            } // while k
            meterData.oneshot[j].gpsLAT = new String(buffer); // gps latitude
            // gpsLONG
            buffer = new byte[12];
            k = 0;
            while (k < buffer.length
                    && dataBuffer[10240 + (j << 7) + 92 + k] != 0) {
                buffer[k] = dataBuffer[10240 + (j << 7)
                        + 92 + k];
                k++;
            } // while k
            meterData.oneshot[j].gpsLONG = new String(buffer); // gps longitude
            // gpsDATE
            buffer = new byte[6];
            k = 0;
            while (k < buffer.length
                    && dataBuffer[10240 + (j << 7) + 104 + k] != 0) {
                buffer[k] = dataBuffer[10240 + (j << 7)
                        + 104 + k];
                k++;
            } // while k
            meterData.oneshot[j].gpsDATE = new String(buffer); // gps date info of the probe
            // gpsTIME
            buffer = new byte[6];
            k = 0;
            while (k < buffer.length
                    && dataBuffer[10240 + (j << 7) + 110 + k] != 0) {
                buffer[k] = dataBuffer[10240 + (j << 7)
                        + 110 + k];
                k++;
            } // while k
            meterData.oneshot[j].gpsTIME = new String(buffer); // gps time info of the probe
            // gpsDate
            meterData.oneshot[j].gpsDate.setTime(1000L * (((int) dataBuffer[10240 + (j << 7) + 119] & 0xFF) * 0x1000000
                    + ((int) dataBuffer[10240 + (j << 7) + 118] & 0xFF) * 0x10000
                    + ((int) dataBuffer[10240 + (j << 7) + 117] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 116] & 0xFF)));
            // currentUnit
            meterData.oneshot[j].currentUnit = ((int) dataBuffer[10240 + (j << 7) + 121] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 120] & 0xFF);
            // flagAcq
            meterData.oneshot[j].flagAcq = ((int) dataBuffer[10240 + (j << 7) + 123] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 122] & 0xFF);
            // battLevel
            meterData.oneshot[j].battLevel = ((int) dataBuffer[10240 + (j << 7) + 125] & 0xFF) * 0x100
                    + ((int) dataBuffer[10240 + (j << 7) + 124] & 0xFF);
        } // for j
        // final check
        if (meterData.fixDatCorrupt) {
            // A fixed-info corruption gives this single warning and suppresses the snapshot and
            // probe warnings. Otherwise there is one warning for the snapshots and one dialog per
            // probe with any corruption flag, numbered from 1.
            JOptionPane.showMessageDialog(MiviViaJFrame.progressDialog, // message to user
                    "Meter Data Corruption!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
        } else {
            if (snapCorrupt) {
                JOptionPane.showMessageDialog(MiviViaJFrame.progressDialog, // message to user
                        "Invalid Snapshots Data!", "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }
            for (int i = 0; i < probeCount; i++) {
                // A probe whose sample count was raised from zero always triggers this warning
                // through acqParCorrupt.
                if (meterData.probeDatCorrupt[i] || meterData.lutXCorrupt[i]
                        || meterData.lutYCorrupt[i] || meterData.lutZCorrupt[i]
                        || meterData.acqParCorrupt[i] || meterData.acqDatCorrupt[i]) {
                    JOptionPane.showMessageDialog(MiviViaJFrame.progressDialog, // message to user
                            "Invalid Monitoring " + (i + 1) + " Data!", "Warning",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    } // decodeMeterData
}
