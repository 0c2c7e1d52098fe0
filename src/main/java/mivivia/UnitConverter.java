/*
 * Converts and formats field-meter readings for display and export, and drives firmware updates
 * over the optical/USB link. The unit conversion, rounding and label helpers pick a branch from
 * bit flags in a probe part number plus unit settings in MiviViaJFrame statics, or from a unit
 * code saved with each snapshot. exportWorkbook chains them (convert, round, write cell) to fill a
 * monitoring sheet and a snapshot sheet. The GPS helpers turn degree-minute strings into display
 * text or signed decimal degrees, and openMapLocation builds a map URL from coordinate strings.
 * loadFirmware decrypts and checks a hex-record file, fills the static firmwareImage and
 * firmwareTopIndex, then starts run on its own thread, which uploads the image in blocks and
 * reports back through firmwareUpdateOk and the shared progress widgets.
 */
package mivivia;

import java.awt.Desktop;
import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * State is held in static members; loadFirmware creates an instance only to serve as the Runnable
 * for the upload thread, and run reads static fields alone.
 */
public final class UnitConverter implements Runnable {

    public static Point anchorPointA = new Point(304, 20);
    public static Point anchorPointB = new Point(83, 106);
    public static Point anchorPointC = new Point(173, 192);
    public static Point anchorPointD = new Point(263, 278);

    public static int defaultPrecision = 15;

    /**
     * Sleeps for ms milliseconds. An interrupt ends the sleep early and is swallowed, so callers
     * cannot tell a short pause from a full one.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Left-pads with zeros to three characters, e.g. "1E" becomes "01E". Null and strings of three
     * or more characters come back unchanged. exportWorkbook uses it to rebuild probe model codes
     * from part numbers.
     */
    static String padTo3Digits(String str) {
        if ((null == str) || (str.length() > 2)) {
            return str;
        }
        int i, padCount = 3 - str.length();
        for (i = 0; i < padCount; i++) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Works like padTo3Digits but pads to four characters, e.g. "42" becomes "0042". It is used
     * for the numeric part of probe serial numbers.
     */
    static String padTo4Digits(String str) {
        if ((null == str) || (str.length() > 3)) {
            return str;
        }
        int i, padCount = 4 - str.length();
        for (i = 0; i < padCount; i++) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Maps a three-character probe model code to its frequency-range text, with the low and high
     * limits joined by a separator character. Matching is exact and case-sensitive, several codes
     * share one range, and unlisted codes give "Unknown".
     */
    static String frequencyRange(String modCode) {
        if (modCode.equals("10H")) {
            return "DC";
        } else if (modCode.equals("20H")) {
            return "DC" + (char) 0x00f7 + "1kHz";
        } else if (modCode.equals("30H")) {
            return "DC" + (char) 0x00f7 + "1kHz";
        } else if (modCode.equals("11E")) {
            return "5Hz" + (char) 0x00f7 + "400KHz";
        } else if (modCode.equals("10B")) {
            return "5Hz" + (char) 0x00f7 + "400KHz";
        } else if (modCode.equals("20B")) {
            return "5Hz" + (char) 0x00f7 + "20KHz";
        } else if (modCode.equals("30B")) {
            return "5Hz" + (char) 0x00f7 + "400KHz";
        } else if (modCode.equals("40B")) {
            return "5Hz" + (char) 0x00f7 + "400KHz";
        } else if (modCode.equals("01E")) {
            return "100KHz" + (char) 0x00f7 + "6.5GHz";
        } else if (modCode.equals("02E")) {
            return "400KHz" + (char) 0x00f7 + "40MHz";
        } else if (modCode.equals("03E")) {
            return "100KHz" + (char) 0x00f7 + "18GHz";
        } else if (modCode.equals("04E")) {
            return "3MHz" + (char) 0x00f7 + "40GHz";
        } else if (modCode.equals("05E")) {
            return "100KHz" + (char) 0x00f7 + "6GHz";
        } else if (modCode.equals("02H")) {
            return "300KHz" + (char) 0x00f7 + "30MHz";
        } else if (modCode.equals("03H")) {
            return "27MHz" + (char) 0x00f7 + "1GHz";
        } else {
            return "Unknown";
        }
    }

    /**
     * Maps the same fifteen model codes as frequencyRange to a probe family name. probeModelName
     * covers only eleven of them.
     */
    static String probeType(String modCode) {
        if (modCode.equals("10H")) {
            return "Magneto-Static";
        } else if (modCode.equals("20H")) {
            return "Hall Effect LF";
        } else if (modCode.equals("30H")) {
            return "Hall Effect LF";
        } else if (modCode.equals("11E")) {
            return "Electric Field LF";
        } else if (modCode.equals("10B")) {
            return "Magnetic Field LF";
        } else if (modCode.equals("20B")) {
            return "Magnetic Field LF";
        } else if (modCode.equals("30B")) {
            return "Magnetic Field LF";
        } else if (modCode.equals("40B")) {
            return "Magnetic Field LF";
        } else if (modCode.equals("01E")) {
            return "Electric Field HF";
        } else if (modCode.equals("02E")) {
            return "Electric Field HF";
        } else if (modCode.equals("03E")) {
            return "Electric Field HF";
        } else if (modCode.equals("04E")) {
            return "Electric Field HF";
        } else if (modCode.equals("05E")) {
            return "Electric Field HF";
        } else if (modCode.equals("02H")) {
            return "Magnetic Field HF";
        } else if (modCode.equals("03H")) {
            return "Magnetic Field HF";
        } else {
            return "Unknown";
        }
    }

    /**
     * Returns the catalogue name for a model code. 10H, 40B, 05E and 03H have no entry here and
     * give "Unknown", although probeType and frequencyRange know them.
     */
    static String probeModelName(String modCode) {
        if (modCode.equals("20H")) {
            return "SHBD1K";
        } else if (modCode.equals("30H")) {
            return "SHBD1KA";
        } else if (modCode.equals("11E")) {
            return "SHE5H400K";
        } else if (modCode.equals("10B")) {
            return "SHB5H400K";
        } else if (modCode.equals("20B")) {
            return "SHB5H20K";
        } else if (modCode.equals("30B")) {
            return "SHB5H400KA";
        } else if (modCode.equals("01E")) {
            return "SHE100K6z5G";
        } else if (modCode.equals("02E")) {
            return "SHE400K40M";
        } else if (modCode.equals("03E")) {
            return "SHE100K18G";
        } else if (modCode.equals("04E")) {
            return "SHE3M40G";
        } else if (modCode.equals("02H")) {
            return "SHH300K30M";
        } else {
            return "Unknown";
        }
    }

    /**
     * Inverse of probeModelName: each of its eleven names maps back to the code that produces it,
     * and any other name gives "Unknown".
     */
    static String probeModelCode(String modName) {
        if (modName.equals("SHBD1K")) {
            return "20H";
        } else if (modName.equals("SHBD1KA")) {
            return "30H";
        } else if (modName.equals("SHE5H400K")) {
            return "11E";
        } else if (modName.equals("SHB5H400K")) {
            return "10B";
        } else if (modName.equals("SHB5H20K")) {
            return "20B";
        } else if (modName.equals("SHB5H400KA")) {
            return "30B";
        } else if (modName.equals("SHE100K6z5G")) {
            return "01E";
        } else if (modName.equals("SHE400K40M")) {
            return "02E";
        } else if (modName.equals("SHE100K18G")) {
            return "03E";
        } else if (modName.equals("SHE3M40G")) {
            return "04E";
        } else if (modName.equals("SHH300K30M")) {
            return "02H";
        } else {
            return "Unknown";
        }
    }

    /**
     * Picks the display unit for a probe part number, testing bits in a fixed order. 0x8000 comes
     * first, so a number with both 0x8000 and 0x2000 set follows the E-field unit setting; then
     * come 0x2000, 0x1000, and an upper nibble of exactly 4. A unit index outside the listed ones
     * falls back to the first choice of its group. convertToUnit and formatValueByRange test the
     * same bits in the same order.
     */
    static String unitLabel(int pnProbe) {
        if ((pnProbe & 0x8000) != 0) {   // S
            if (0 == MiviViaJFrame.eFieldUnit) {
                return "V/m";
            } else if (1 == MiviViaJFrame.eFieldUnit) {
                return "A/m";
            } else if (2 == MiviViaJFrame.eFieldUnit) {
                return "W/m2";
            } else if (3 == MiviViaJFrame.eFieldUnit) {
                return "mW/cm2";
            } else {
                return "V/m";
            }
        } else if ((pnProbe & 0x2000) != 0) {   // LFM
            if (0 == MiviViaJFrame.lfMagneticUnit) {
                return "uT";
            } else if (1 == MiviViaJFrame.lfMagneticUnit) {
                return "A/m";
            } else {
                return "uT";
            }
        } else if ((pnProbe & 0x1000) != 0) {   // HFM
            if (1 == MiviViaJFrame.hfMagneticUnit) {
                return "W/m2";
            } else {
                return "V/m";
            }
        } else if ((pnProbe & 0xf000) == 0x4000) {
            // Only the exact value 0x04107 reads in uT; every other part number in this group
            // reads in mT.
            if (pnProbe == 0x04107) {
                return "uT";
            } else {
                return "mT";
            }
        } else {   // HFE
            return "V/m";
        }
    }

    // use only for snapshots
    static String unitLabelByCode(int unitCode) {
        // Codes 0x01 to 0x06 are the ones that convertValueToUnit and formatDoubleByDigits test.
        // Any other code gives three spaces, not an empty string.
        if (unitCode == 0x01) {
            return "V/m";
        } else if (unitCode == 0x02) {
            return "uT";
        } else if (unitCode == 0x03) {
            return "mT";
        } else if (unitCode == 0x04) {
            return "A/m";
        } else if (unitCode == 0x05) {
            return "W/m2";
        } else if (unitCode == 0x06) {
            return "mW/cm2";
        }
        return "   ";
    }

    /**
     * Converts a stored reading into the unit chosen in MiviViaJFrame. It uses 377, the free-space
     * impedance in ohms, between field strength and power density, and 1.256637, the vacuum
     * permeability in uT per A/m, between uT and A/m. The 0xa000 test must come before the 0x8000
     * test, because an S1 part number also has 0x8000 set.
     */
    static float convertToUnit(float val, int probeModel) {
        // S1 values reach V/m by multiplying by 377, so the stored value is in A/m and index 1
        // returns it unchanged. E.g. 0.1 A/m gives 37.7 V/m, or 0.1 × 0.1 × 377 = 3.77 W/m2, or
        // 0.377 mW/cm2.
        if ((probeModel & 0xa000) == 0xa000) {    // S1
            if (0 == MiviViaJFrame.eFieldUnit) {  // V/m
                return (val * 377.0f);
            } else if (2 == MiviViaJFrame.eFieldUnit) {  // W/m2
                return (val * val * 377.0f);
            } else if (3 == MiviViaJFrame.eFieldUnit) {  // mW/cm2
                return (val * val * 37.7f);
            } else {    // S1
                return val;
            }
        } else if ((probeModel & 0x8000) != 0) {   // S0
            if (1 == MiviViaJFrame.eFieldUnit) {     // A/m
                return (val / 377.0f);
            } else if (2 == MiviViaJFrame.eFieldUnit) {   // W/m2
                return (val * val / 377.0f);
            } else if (3 == MiviViaJFrame.eFieldUnit) {   // mW/cm2
                return (val * val / 3770.0f);
            } else {    // S0
                return val;
            }
        } else if ((probeModel & 0x2000) != 0) {   //LFM
            // E.g. 12.56637 uT becomes 10 A/m. Any lfMagneticUnit other than 1 leaves the value in
            // uT.
            if (1 == MiviViaJFrame.lfMagneticUnit) {   // A/m
                return (val / 1.256637f);
            } else {    // uT
                return val;
            }
        } else if ((probeModel & 0x1000) != 0) {   //HFM
            // HFM values are treated as V/m, so W/m2 is the value squared over 377; e.g. 61.4 V/m
            // gives about 10 W/m2.
            if (1 == MiviViaJFrame.hfMagneticUnit) {   // W/m2
                return (val * val / 377.0f);
            } else {    // V/m
                return val;
            }
        } else {    // HFE
            return val;
        }
    }

    /**
     * Snapshot counterpart of convertToUnit. The target is the unit code saved with the snapshot
     * (0x01 V/m, 0x04 A/m, 0x05 W/m2, 0x06 mW/cm2, as in unitLabelByCode), not the current UI
     * setting. The float factors widen to double in each product.
     */
    static double convertValueToUnit(double value, int probeModel, int unitCode) {
        if ((probeModel & 0xa000) == 0xa000) {    // S1
            if (0x01 == unitCode) {  // V/m
                return (value * 377.0f);
            } else if (0x05 == unitCode) {    // W/m2
                return (value * value * 377.0f);
            } else if (0x06 == unitCode) {    // mW/cm2
                return (value * value * 37.7f);
            } else {    //S1
                return value;
            }
        } else if ((probeModel & 0x8000) != 0) {   // S0
            if (0x04 == unitCode) {   // A/m
                return (value / 377.0f);
            } else if (0x05 == unitCode) {    // W/m2
                return (value * value / 377.0f);
            } else if (0x06 == unitCode) {    // mW/cm2
                return (value * value / 3770.0f);
            } else {    // S0
                return value;
            }
        } else if ((probeModel & 0x6000) == 0x6000) {   // LFM
            if (0x04 == unitCode) {   // A/m
                return (value / 1.2566369f);
            } else {    // uT
                return value;
            }
        } else if ((probeModel & 0x5000) == 0x5000) {   // HFM
            if (0x05 == unitCode) {    // W/m2
                return (value * value / 377.0f);
            } else {    // V/m
                return value;
            }
        } else {    //HFE
            return value;
        }
    }

    // for both snapshots and monitor
    static float toDisplayTemperature(float temperInC) {
        // Converts Celsius to Fahrenheit when temperatureUnit is 0x01, then rounds to one decimal.
        // E.g. 23.46 C stays 23.5 in Celsius, or becomes 74.228 F and then 74.2.
        float result = temperInC;
        if (MiviViaJFrame.temperatureUnit == 0x01) {
            result = 9.0f * temperInC / 5 + 32;
        }
        return Math.round(10 * result) / 10.0f;
    }

    /**
     * Turns a degree-minute string into degrees, minutes and seconds text. The dot position
     * decides the kind: at index 4 the string is latitude "ddmm.mmmm" with the hemisphere letter
     * at index 10, and at index 5 it is longitude "dddmm.mmmm" with the letter at index 11. Any
     * other position, or null, yields null. E.g. "4530.1234N" gives 45, 30, then 0.1234 × 60 =
     * 7.404 written as "07.404", then N.
     */
    static String formatGpsCoordinate(String gpsString) {
        if (null == gpsString) {
            return null;
        }
        // Takes the fraction of the minutes, from the dot up to the last character (the hemisphere
        // letter) but not including it. The leading "0" lets ".1234" parse as 0.1234, and
        // multiplying by 60 turns it into seconds.
        double frac = Double.parseDouble("0" + gpsString.substring(gpsString.indexOf('.'), gpsString.length() - 1));

        frac *= 60;
        if (gpsString.indexOf('.') == 4) {
            char hemi;
            hemi = gpsString.charAt(10); // N or S
            if ((hemi != 'N') && (hemi != 'S')) {
                hemi = 'N';      // invalid data
            }
            String str;
            // %06.3f keeps two integer digits for the seconds, e.g. 7.404 becomes "07.404".
            // replace turns a locale's decimal comma into a dot.
            str = gpsString.substring(0, 2) + (char) 0x00b0
                    + gpsString.substring(2, 4) + '\''
                    + String.format("%06.3f", frac).replace(',', '.') + '\"';
            // Drops one leading zero of the degrees, so "0530..." shows 5 degrees.
            if (str.charAt(0) == '0') {
                str = str.substring(1);
            }
            str += hemi;
            return str;
        } else if (gpsString.indexOf('.') == 5) {
            char hemi;
            hemi = gpsString.charAt(11); // E or W
            if ((hemi != 'E') && (hemi != 'W')) {
                hemi = 'E';      // invalid data
            }
            String str;
            str = gpsString.substring(0, 3) + (char) 0x00b0
                    + gpsString.substring(3, 5) + '\''
                    + String.format("%06.3f", frac).replace(',', '.') + '\"';
            if (str.charAt(0) == '0') {
                str = str.substring(1);
            }
            // Longitude degrees have three digits, so up to two leading zeros are dropped, e.g.
            // "007" becomes "7".
            if (str.charAt(0) == '0') {
                str = str.substring(1);
            }
            str += hemi;
            return str;
        } else {
            return null;
        }
    }

    /**
     * Builds a Date from a GPS date "ddmmyy" (years 2000 to 2099) and time "hhmmss" read as GMT.
     * It then subtracts the default zone's offset, so formatting in the local zone shows the GMT
     * clock time, and adds delta milliseconds. E.g. "150324" and "123000" with delta 0, in a zone
     * one hour ahead of GMT, give an instant that prints locally as 12:30:00 on 15/03/24.
     */
    static Date parseTimestamp(String sDate, String sTime, long delta) {
        int daySet = Integer.parseInt(sDate.substring(0, 2));
        int monthSet = Integer.parseInt(sDate.substring(2, 4));
        int yearSet = 2000 + Integer.parseInt(sDate.substring(4, 6));
        int hourSet = Integer.parseInt(sTime.substring(0, 2));
        int minSet = Integer.parseInt(sTime.substring(2, 4));
        int secSet = Integer.parseInt(sTime.substring(4, 6));

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Calendar months count from 0, hence monthSet - 1.
        cal.set(yearSet, monthSet - 1, daySet, hourSet, minSet, secSet);
        Date refDate = cal.getTime();
        // The offset is taken for this instant, so daylight-saving time on that date is included.
        refDate.setTime(refDate.getTime() - TimeZone.getDefault().getOffset(refDate.getTime()) + delta);
        return refDate;
    }

    /**
     * Writes the selected monitoring samples and snapshots to a spreadsheet workbook through jxl.
     * A "Monitoring" sheet for the probe chosen in probeSpinner is created when selectedSamples is
     * non-empty, then a "Snapshots" sheet when selectedSnapshots is non-empty; if both are empty,
     * nothing is added before write. Each value passes through convertToUnit and roundToUnitScale,
     * or convertValueToUnit and roundDoubleToDigits, before it becomes a number cell. Any error
     * ends the export with a dialog.
     */
    static void exportWorkbook(java.io.File file) {

        // Counts the sheets created so far, so the snapshot sheet gets index 1 after a monitoring
        // sheet, or index 0 when it is alone.
        int currSheet = 0;
        int i;
        Date localDate, tempDate;
        WritableFont writableFontHeadSection = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false);
        WritableSheet sheet;

        // The workbook writes to a stream of ours, closed on every path, also when a cell or the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            WritableWorkbook workbook = Workbook.createWorkbook(out);
            DateFormat customDateFormatTime = new DateFormat("hh.mm.ss");
            DateFormat customDateFormatDate = new DateFormat("dd/MM/yy");
            WritableCellFormat writableCellFormatTime = new WritableCellFormat(customDateFormatTime);
            WritableCellFormat writableCellFormatDate = new WritableCellFormat(customDateFormatDate);
            WritableCellFormat writableHeaderSection = new WritableCellFormat(writableFontHeadSection);

            // localDate and tempDate are reused scratch dates. Each stored time is shifted by the
            // default zone offset before formatting, the same way parseTimestamp does.
            localDate = new Date();
            tempDate = new Date();

            if (MiviViaJFrame.selectedSamples != null && MiviViaJFrame.selectedSamples.length > 0) {
                currSheet++;
                sheet = workbook.createSheet("Monitoring", 0);
                String strMeter = "P/N:" + MiviViaJFrame.meter.name;
                // The top two bits of the meter serial choose the "058" or "059" prefix, and the
                // low 14 bits give the four-digit number; e.g. 0x4005 gives "0590005".
                if ((MiviViaJFrame.meter.serialNumber & 0xc000) == 0x0000) {
                    strMeter += " S/N:" + String.format("058%04d", MiviViaJFrame.meter.serialNumber & 0x3fff);
                } else {
                    strMeter += " S/N:" + String.format("059%04d", MiviViaJFrame.meter.serialNumber & 0x3fff);
                }
                localDate.setTime(MiviViaJFrame.meter.prodDate.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.prodDate.getTime()));
                // Dashes in the formatted date become slashes, here and in every other date text
                // in this method.
                strMeter += " Prod:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');

                sheet.addCell(new Label(0, 0, "Meter", writableHeaderSection));
                sheet.addCell(new Label(1, 0, strMeter));

                // Rebuilds the probe model code from the part number: bits 4 to 11 in hex, plus
                // the letter 'A' + the low four bits, padded to three characters. E.g. 0x0014
                // gives "1" + 'E', then "01E". probeSpinner is 1-based, hence the - 1 on every
                // probe array index.
                strMeter = "P/N:"
                        + probeModelName(
                                padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] >> 4) & 0xff)
                                + (char) ('A' + (MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] & 0x0f)))
                );
                // Probe serials use the meter's prefix rule, but the number is the probe's low 16
                // bits plus one, e.g. 41 shows as "0042".
                if ((MiviViaJFrame.meter.serialNumber & 0xc000) == 0x0000) {
                    strMeter += " S/N:058" + padTo4Digits(Integer.toString(((MiviViaJFrame.meter.sNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] & 0xffff) + 1))
                    );
                } else {
                    strMeter += " S/N:059" + padTo4Digits(Integer.toString(((MiviViaJFrame.meter.sNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] & 0xffff) + 1))
                    );
                }

                localDate.setTime(MiviViaJFrame.meter.prodDateProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.prodDateProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()));
                strMeter += " Prod:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');
                localDate.setTime(MiviViaJFrame.meter.testDateProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.testDateProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()));
                strMeter += " Calib:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');
                strMeter += " Type:"
                        + probeType(
                                padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] >> 4) & 0xff)
                                + (char) ('A' + (MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] & 0x0f)))
                );
                strMeter += " Freq:"
                        + frequencyRange(
                                padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] >> 4) & 0xff)
                                + (char) ('A' + (MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] & 0x0f)))
                );
                sheet.addCell(new Label(0, 1, "Probe", writableHeaderSection));
                sheet.addCell(new Label(1, 1, strMeter));
                // The GPS cell reads "Off" when GPS is disabled, "Unlocked" when there is no fix,
                // and otherwise position plus fix time. That time is moved forward by acquDate
                // minus gpsDate.
                if (!MiviViaJFrame.meter.flagGps[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]) {
                    strMeter = "Off";
                } else if (!MiviViaJFrame.meter.gpsLocked[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]) {
                    strMeter = "Unlocked";
                } else {
                    localDate = UnitConverter.parseTimestamp(MiviViaJFrame.meter.gpsDATE[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1],
                            MiviViaJFrame.meter.gpsTIME[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1],
                            MiviViaJFrame.meter.acquDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()
                            - MiviViaJFrame.meter.gpsDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime());
                    strMeter = "Lat:" + UnitConverter.formatGpsCoordinate(MiviViaJFrame.meter.gpsLAT[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])
                            + " " + "Long:" + UnitConverter.formatGpsCoordinate(MiviViaJFrame.meter.gpsLONG[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])
                            + " " + "Time:" + MiviViaJFrame.timeFormat.format(localDate).replace('.', ':')
                            + " utc " + "Date:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/') + " utc";
                }
                sheet.addCell(new Label(0, 2, "Gps", writableHeaderSection));
                sheet.addCell(new Label(1, 2, strMeter));
                sheet.addCell(new Label(0, 3, "Nsample", writableHeaderSection));
                sheet.addCell(new jxl.write.Number(1, 3, MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].nSample));
                sheet.addCell(new Label(3, 3, "Tsample(s)", writableHeaderSection));
                sheet.addCell(new jxl.write.Number(4, 3, MiviViaJFrame.meter.tSample[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]));
                sheet.addCell(new Label(6, 3, "Tavg(s)", writableHeaderSection));
                // With the daily-average box ticked, the averaging time is written as 24 in hours
                // and the label cell at column 6 of row 3 is overwritten with Tavg(h). Otherwise
                // the probe's tAvg in seconds is written.
                if (MiviViaJFrame.instance.dailyAvgCheckBox.isSelected()) {
                    sheet.addCell(new Label(6, 3, "Tavg(h)", writableHeaderSection));
                    sheet.addCell(new jxl.write.Number(7, 3, 24));
                } else {
                    sheet.addCell(new Label(6, 3, "Tavg(s)", writableHeaderSection));
                    sheet.addCell(new jxl.write.Number(7, 3, MiviViaJFrame.meter.tAvg[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]));
                }

                // Column headers sit on row 5 and data starts on row 6, so row 4 stays empty.
                sheet.addCell(new Label(0, 5, "Time", writableHeaderSection));
                sheet.addCell(new Label(1, 5, "Date", writableHeaderSection));
                sheet.addCell(new Label(2, 5, "X (" + MiviViaJFrame.probeLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(3, 5, "Y (" + MiviViaJFrame.probeLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(4, 5, "Z (" + MiviViaJFrame.probeLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(5, 5, "Iso (" + MiviViaJFrame.probeLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(6, 5, "Avg (" + MiviViaJFrame.probeLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(7, 5, "T (" + MiviViaJFrame.temperatureUnitLabel + ")", writableHeaderSection));

                // The acquisition start, shifted the same way, is the base for every sample time
                // below.
                localDate.setTime(MiviViaJFrame.meter.acquDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()
                        - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.acquDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()));

                for (i = 0; i < MiviViaJFrame.selectedSamples.length; i++) {
                    // Each sample's time is the acquisition start plus tSample seconds times the
                    // sample's own index, not its row; e.g. tSample 2 and index 30 give 60 s
                    // later. Gaps in the selection therefore keep their true times.
                    tempDate.setTime(
                            localDate.getTime() + 1000 * MiviViaJFrame.meter.tSample[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1] * MiviViaJFrame.selectedSamples[i]
                    );
                    sheet.addCell(new DateTime(0, i + 6, tempDate, writableCellFormatTime));
                    sheet.addCell(new DateTime(1, i + 6, tempDate, writableCellFormatDate));
                    // Each axis value is converted with the current unit setting, then rounded to
                    // that unit's step before it is stored as a number.
                    sheet.addCell(new jxl.write.Number(2, i + 6, roundToUnitScale(convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].x[MiviViaJFrame.selectedSamples[i]], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]), MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])));
                    sheet.addCell(new jxl.write.Number(3, i + 6, roundToUnitScale(convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].y[MiviViaJFrame.selectedSamples[i]], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]), MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])));
                    sheet.addCell(new jxl.write.Number(4, i + 6, roundToUnitScale(convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].z[MiviViaJFrame.selectedSamples[i]], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]), MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])));
                    sheet.addCell(new jxl.write.Number(5, i + 6, roundToUnitScale(convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].iso[MiviViaJFrame.selectedSamples[i]], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]), MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])));
                    // An rms value of exactly -1.0 marks a missing average, which is written as
                    // the text "n/a" instead of a number.
                    if (MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].rms[MiviViaJFrame.selectedSamples[i]] == -1.0f) {
                        sheet.addCell(new Label(6, i + 6, "n/a"));
                    } else {
                        sheet.addCell(new jxl.write.Number(6, i + 6, roundToUnitScale(convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].rms[MiviViaJFrame.selectedSamples[i]], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]), MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1])));
                    }
                    sheet.addCell(new jxl.write.Number(7, i + 6, toDisplayTemperature(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].t[MiviViaJFrame.selectedSamples[i]])));
                }
            }

            if (MiviViaJFrame.selectedSnapshots != null && MiviViaJFrame.selectedSnapshots.length > 0) {
                sheet = workbook.createSheet("Snapshots", currSheet);
                String strMeter = "P/N:" + MiviViaJFrame.meter.name;
                if ((MiviViaJFrame.meter.serialNumber & 0xc000) == 0x0000) {
                    strMeter += " S/N:" + String.format("058%04d", MiviViaJFrame.meter.serialNumber & 0x3fff);
                } else {
                    strMeter += " S/N:" + String.format("059%04d", MiviViaJFrame.meter.serialNumber & 0x3fff);
                }
                localDate.setTime(MiviViaJFrame.meter.prodDate.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.prodDate.getTime()));
                strMeter += " Prod:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');

                sheet.addCell(new Label(0, 0, "Meter", writableHeaderSection));
                sheet.addCell(new Label(1, 0, strMeter));

                // Snapshot headers sit on row 2 and data starts on row 3, one row per selected
                // snapshot. Each row carries its own probe, GPS and unit columns, because each
                // snapshot stores them.
                sheet.addCell(new Label(0, 2, "Time", writableHeaderSection));
                sheet.addCell(new Label(1, 2, "Date", writableHeaderSection));
                sheet.addCell(new Label(2, 2, "X", writableHeaderSection));
                sheet.addCell(new Label(3, 2, "Y", writableHeaderSection));
                sheet.addCell(new Label(4, 2, "Z", writableHeaderSection));
                sheet.addCell(new Label(5, 2, "Iso", writableHeaderSection));
                sheet.addCell(new Label(6, 2, "Avg", writableHeaderSection));
                sheet.addCell(new Label(7, 2, "Tavg(s)", writableHeaderSection));
                sheet.addCell(new Label(8, 2, "Max", writableHeaderSection));
                sheet.addCell(new Label(9, 2, "tMax", writableHeaderSection));
                sheet.addCell(new Label(10, 2, "dMax", writableHeaderSection));
                sheet.addCell(new Label(11, 2, "T (" + MiviViaJFrame.temperatureUnitLabel + ")", writableHeaderSection));
                sheet.addCell(new Label(12, 2, "Filter", writableHeaderSection));
                sheet.addCell(new Label(13, 2, "Probe", writableHeaderSection));
                sheet.addCell(new Label(14, 2, "Gps", writableHeaderSection));
                sheet.addCell(new Label(15, 2, "Unit", writableHeaderSection));

                for (i = 0; i < MiviViaJFrame.selectedSnapshots.length; i++) {
                    // Each snapshot's own rtc_Counter gives its row time.
                    localDate.setTime(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].rtc_Counter.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].rtc_Counter.getTime()));
                    sheet.addCell(new DateTime(0, i + 3, localDate, writableCellFormatTime));
                    sheet.addCell(new DateTime(1, i + 3, localDate, writableCellFormatDate));

                    // Snapshot values use the unit code saved with the snapshot for both
                    // conversion and rounding, not the current UI setting.
                    sheet.addCell(new jxl.write.Number(2, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].ex, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    sheet.addCell(new jxl.write.Number(3, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].ey, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    sheet.addCell(new jxl.write.Number(4, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].ez, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    sheet.addCell(new jxl.write.Number(5, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].eiso, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    // When avgGood is false there is no valid average, and the cell is written as
                    // "n/a".
                    if (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].avgGood) {
                        sheet.addCell(new jxl.write.Number(6, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].eavg, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    } else {
                        sheet.addCell(new Label(6, i + 3, "n/a"));
                    }
                    // tavg is written as stored, with no conversion or rounding.
                    sheet.addCell(new jxl.write.Number(7, i + 3, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].tavg));
                    sheet.addCell(new jxl.write.Number(8, i + 3, UnitConverter.roundDoubleToDigits(convertValueToUnit(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].emax, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit), MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                    // tMax and dMax are the time and date of the maximum, both taken from dateMax.
                    localDate.setTime(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].dateMax.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].dateMax.getTime()));
                    sheet.addCell(new DateTime(9, i + 3, localDate, writableCellFormatTime));
                    sheet.addCell(new DateTime(10, i + 3, localDate, writableCellFormatDate));
                    sheet.addCell(new jxl.write.Number(11, i + 3, toDisplayTemperature(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].temper)));

                    if (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].flagFilter) {
                        sheet.addCell(new Label(12, i + 3, "On"));
                    } else {
                        sheet.addCell(new Label(12, i + 3, "Off"));
                    }

                    strMeter
                            = "P/N:"
                            + probeModelName(
                                    padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe >> 4) & 0xff)
                                    + (char) ('A' + (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe & 0x0f)))
                            );
                    // The serial prefix still comes from the meter, while the number comes from
                    // the probe serial stored in the snapshot.
                    if ((MiviViaJFrame.meter.serialNumber & 0xc000) == 0x0000) {
                        strMeter += " S/N:058" + padTo4Digits(Integer.toString((MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].sNProbe & 0xffff) + 1));
                    } else {
                        strMeter += " S/N:059" + padTo4Digits(Integer.toString((MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].sNProbe & 0xffff) + 1));
                    }
                    localDate.setTime(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].prodDateProbe.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].prodDateProbe.getTime()));
                    strMeter += " Prod:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');
                    localDate.setTime(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].testDateProbe.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].testDateProbe.getTime()));
                    strMeter += " Calib:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/');
                    strMeter += " Type:"
                            + probeType(
                                    padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe >> 4) & 0xff)
                                    + (char) ('A' + (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe & 0x0f)))
                            );
                    strMeter += " Freq:"
                            + frequencyRange(
                                    padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe >> 4) & 0xff)
                                    + (char) ('A' + (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe & 0x0f)))
                            );
                    sheet.addCell(new Label(13, i + 3, strMeter));

                    // gps information
                    if (!MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].flagGps) {
                        strMeter = "Off";
                    } else if (!MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsLocked) {
                        strMeter = "Unlocked";
                    } else {
                        // Works as on the monitoring sheet, but the GPS time is shifted by the
                        // snapshot's rtc_Counter minus its gpsDate.
                        localDate = UnitConverter.parseTimestamp(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsDATE, MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsTIME,
                                MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].rtc_Counter.getTime() - MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsDate.getTime());
                        strMeter = "Lat:" + UnitConverter.formatGpsCoordinate(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsLAT)
                                + " " + "Long:" + UnitConverter.formatGpsCoordinate(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].gpsLONG)
                                + " " + "Time:" + MiviViaJFrame.timeFormat.format(localDate).replace('.', ':')
                                + " utc " + "Date:" + MiviViaJFrame.dateFormat.format(localDate).replace('-', '/') + " utc";
                    }
                    sheet.addCell(new Label(14, i + 3, strMeter));

                    // unit
                    sheet.addCell(new Label(15, i + 3, UnitConverter.unitLabelByCode(MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].currentUnit)));
                }
            }
            // write must run before close, and both must run before the try block closes the
            // output stream.
            workbook.write();
            workbook.close();
        } catch (FileNotFoundException fnfe) {
            // FileOutputStream reports a file it cannot open, for example one held by another
            // program, as FileNotFoundException. That is a subclass of IOException, so it must be
            // caught first.
            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "File in use. Please close it and then retry.", "Warning", JOptionPane.WARNING_MESSAGE);
        } catch (WriteException | IOException ex) {
            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "I/O Error!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Computes the spatial average of the selected snapshots as the root mean square of their eavg
     * values, stores it in MiviViaJFrame.spatialAvg and shows it on spatialAvgLabel. At least two
     * snapshots are needed, all must have a valid average, and all must share the first one's part
     * number; otherwise the label shows n/a. E.g. eavg values 3 and 4 give sqrt((9 + 16) / 2) ≈
     * 3.536.
     */
    static void updateSpatialAverage() {
        int i, probeModel;
        double sumOfSquares;

        // With fewer than two snapshots only the label changes, and spatialAvg keeps its previous
        // value.
        if ((MiviViaJFrame.selectedSnapshots == null) || (MiviViaJFrame.selectedSnapshots.length < 2)) {
            MiviViaJFrame.spatialAvgLabel.setText("Spatial Avg: n/a");
            return;
        }
        sumOfSquares = 0.0;
        // The first snapshot's part number is the reference that every other snapshot must match.
        probeModel = MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[0]].pNProbe;
        for (i = 0; i < MiviViaJFrame.selectedSnapshots.length; i++) {
            if (!MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].avgGood || (probeModel != MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].pNProbe)) {
                // -1 is a sentinel: a real sum of squares is never negative, so the check below
                // can tell a rejected set apart.
                sumOfSquares = -1.0;
                break;
            }
            sumOfSquares += (MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].eavg
                    * MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[i]].eavg);
        }
        if (sumOfSquares < 0.0) {
            MiviViaJFrame.spatialAvg = -1.0f;
            MiviViaJFrame.spatialAvgLabel.setText("Spatial Avg: n/a");
        } else {
            MiviViaJFrame.spatialAvg = (float) Math.sqrt(sumOfSquares / MiviViaJFrame.selectedSnapshots.length);
            // The eavg values are used unconverted and formatted with the current unit's
            // precision. The unit suffix comes from the part number alone: A/m for 0xa000, V/m for
            // 0x8000, uT for 0x2000, and uT or mT for an upper nibble of 4. The assignment inside
            // the condition re-reads the first snapshot's part number.
            MiviViaJFrame.spatialAvgLabel.setText("Spatial Avg: "
                    + UnitConverter.formatValueByRange(
                            MiviViaJFrame.spatialAvg,
                            MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[0]].pNProbe)
                    + " "
                    + ((((probeModel = MiviViaJFrame.meter.oneshot[MiviViaJFrame.selectedSnapshots[0]].pNProbe) & 0xa000) == 0xa000)
                            ? ("A/m")
                            : ((((probeModel & 0x8000) != 0)
                                    ? ("V/m")
                                    : ((((probeModel & 0x2000) != 0)
                                            ? ("uT")
                                            : ((((probeModel & 0xf000) == 0x4000)
                                                    ? ((probeModel == 0x04107) ? "uT" : "mT")
                                                    : ("V/m")))))))));
        }
    }

    /**
     * Converts the same degree-minute strings as formatGpsCoordinate into signed decimal degrees
     * with six decimals. The minutes are divided by 60, and only the digits after "0." of that
     * quotient are appended to the degrees. E.g. "4530.1234N" gives 30.1234 / 60 = 0.502057, so
     * "45.502057"; a final S or W adds a minus sign. Here the hemisphere letter is taken from the
     * last character and is not checked.
     */
    static String gpsToDecimal(String gpsString) {
        if (null == gpsString) {
            return null;
        }
        double frac;
        char quad = gpsString.charAt(gpsString.length() - 1);   // N or S or E or W
        String ret;
        if (gpsString.indexOf('.') == 4) {
            frac = Double.parseDouble(gpsString.substring(2, gpsString.length() - 1)) / 60;

            // substring(2) skips "0." or a locale's "0,", so the only decimal separator in the
            // result is the dot added here.
            ret = gpsString.substring(0, 2) + '.'
                    + String.format("%.6f", frac).substring(2);
            if (ret.charAt(0) == '0') {
                ret = ret.substring(1);
            }
            if (quad == 'S') {
                ret = '-' + ret;
            }
            return ret;
        } else if (gpsString.indexOf('.') == 5) {
            // Longitude uses three degree digits; e.g. "01230.5000W" gives 30.5 / 60 = 0.508333,
            // then "-12.508333" once both leading zeros are dropped.
            frac = Double.parseDouble(gpsString.substring(3, gpsString.length() - 1)) / 60;
            ret = gpsString.substring(0, 3) + '.'
                    + String.format("%.6f", frac).substring(2);
            if (ret.charAt(0) == '0') {
                ret = ret.substring(1);
            }
            if (ret.charAt(0) == '0') {
                ret = ret.substring(1);
            }
            if (quad == 'W') {
                ret = '-' + ret;
            }
            return ret;
        } else {
            return null;
        }

    }

    /**
     * Opens the system browser on a map centred on the coordinates at zoom 12, with a pin labelled
     * meterModel@latitude,longitude. The arguments are inserted as given, so together they must
     * form a valid URI. Any failure, including no desktop support or a bad URI, shows the "Map not
     * available!" dialog.
     */
    static void openMapLocation(String latitude, String longitude, String meterModel) {
        String url = "http://maps.google.com/?ie=UTF8&ll=" + latitude + ","
                + longitude + "&z=12&q=" + meterModel + "@"
                + latitude + "," + longitude;
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Map not available!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Holds a cipher name as character codes. loadFirmware uses the first three for the key
     * algorithm and all twenty for Cipher.getInstance.
     */
    private static byte[] cipherAlgorithmBytes = {68, 69, 83, 47, 69, 67, 66, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103};

    /**
     * Decoded firmware, one 24-bit word per int. The index is the hex-record byte address divided
     * by 4; loadFirmware fills the array and run uploads from it.
     */
    private static int[] firmwareImage;
    /**
     * run sets this false when it starts and true only after every block has uploaded.
     * loadFirmware reads it once the progress dialog returns.
     */
    private static boolean firmwareUpdateOk;
    /**
     * Index of the last word that differs from the fill value 0x00ffffff. run uploads the upper
     * region only up to this index.
     */
    private static int firmwareTopIndex = 0;

    /**
     * Reads an encrypted firmware file, splits it into CR/LF-terminated hex records, checks the
     * connected device and every record, and builds firmwareImage before handing it to run. Every
     * exit after ConverterLink.open closes the link, and each failure shows one dialog and
     * returns. Record 0 carries the device id; later records are data (type 0), end (type 1,
     * ignored) or upper address (type 4), and any other type rejects the file.
     */
    static void loadFirmware(java.io.File file) {
        byte[] _8configuration = new byte[8];
        List<Byte> decryptedBytes = new ArrayList<Byte>();
        List<String> hexRecords = new ArrayList<String>();
        String str = "";
        int i;
        int len, addr, id, idx, sum;
        int upperAddress = 0;
        FileInputStream fis;
        CipherInputStream cis;

        try {
            // The key is rebuilt in the zeroed 8-byte buffer from MeasureStats.keyBytes XOR 0x55.
            // The same buffer is later reused as the read buffer.
            for (i = 0; i < 8; i++) {
                _8configuration[i] &= 0x00;
                _8configuration[i] ^= MeasureStats.keyBytes[i] ^ 0x55;
            }
            SecretKeySpec secretKeySpec
                    = new SecretKeySpec(_8configuration,
                            String.valueOf((char) cipherAlgorithmBytes[0]) + (char) cipherAlgorithmBytes[1] + (char) cipherAlgorithmBytes[2]);
            Cipher cipher = Cipher
                    .getInstance(String.valueOf((char) cipherAlgorithmBytes[0]) + (char) cipherAlgorithmBytes[1] + (char) cipherAlgorithmBytes[2]
                            + (char) cipherAlgorithmBytes[3] + (char) cipherAlgorithmBytes[4] + (char) cipherAlgorithmBytes[5]
                            + (char) cipherAlgorithmBytes[6] + (char) cipherAlgorithmBytes[7] + (char) cipherAlgorithmBytes[8]
                            + (char) cipherAlgorithmBytes[9] + (char) cipherAlgorithmBytes[10] + (char) cipherAlgorithmBytes[11]
                            + (char) cipherAlgorithmBytes[12] + (char) cipherAlgorithmBytes[13] + (char) cipherAlgorithmBytes[14]
                            + (char) cipherAlgorithmBytes[15] + (char) cipherAlgorithmBytes[16] + (char) cipherAlgorithmBytes[17]
                            + (char) cipherAlgorithmBytes[18] + (char) cipherAlgorithmBytes[19]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            fis = new FileInputStream(file);
            cis = new CipherInputStream(fis, cipher);

            // The inner finally closes the cipher stream, and with it the file stream, even when a
            // read fails; the outer catch then reports the error.
            try {
                while ((i = cis.read(_8configuration)) != -1) {
                    for (int k = 0; k < i; k++) {
                        decryptedBytes.add(_8configuration[k]);
                    }
                }
            } finally {
                cis.close();
            }
            // Each '\n' must follow a '\r', and '\r' bytes are dropped. Text after the last line
            // break is never added as a record.
            for (i = 0; i < decryptedBytes.size(); i++) {
                if (decryptedBytes.get(i) == '\n') {
                    if ((i > 0) && (decryptedBytes.get(i - 1) == '\r')) {
                        hexRecords.add(str);
                        str = "";   // ok
                    } else // end line not CR/LF -> error
                    {
                        JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else if (decryptedBytes.get(i) != '\r') // omit CR for a while
                {
                    str += (char) decryptedBytes.get(i).byteValue();
                }
            }

            // The link is opened before the record count is checked, so every error path below
            // must close it.
            if (!ConverterLink.open()) {
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "No Optical/USB Interface Found!", "Error", JOptionPane.ERROR_MESSAGE);
                ConverterLink.close();
                return;
            }

            // Fewer than ten lines count as no data.
            if (hexRecords.size() < 10) {
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "No Data!", "Error", JOptionPane.ERROR_MESSAGE);
                ConverterLink.close();
                return;
            }

            str = hexRecords.get(0);
            if (str.length() < 6) {
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "No Data!", "Error", JOptionPane.ERROR_MESSAGE);
                ConverterLink.close();
                return;
            } else {
                id = (int) (0x0000ffff & ConverterLink.readDeviceId());
                if (id == 0) {
                    JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Communication Error!", "Error", JOptionPane.ERROR_MESSAGE);
                    ConverterLink.close();
                    return;
                } else {
                    // Characters 1 to 4 of the first record, read as hex, must equal the device's
                    // id, and that id must also be 707. Only then is the 49152-word image
                    // allocated and filled with 0x00ffffff.
                    if (Integer.parseInt(str.substring(1, 5), 16) != id) {
                        JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Device ID does not match!", "Error", JOptionPane.ERROR_MESSAGE);
                        ConverterLink.close();
                        return;
                    } else {
                        if (id != 707) {
                            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Unknown Device Id!", "Error", JOptionPane.ERROR_MESSAGE);
                            ConverterLink.close();
                            return;
                        } else {
                            firmwareImage = new int[49152];
                            Arrays.fill(firmwareImage, 0x00ffffff);
                        }
                    }
                }
            }

            for (i = 1; i < hexRecords.size(); i++) {
                str = hexRecords.get(i);
                // A record is one leading character plus hex byte pairs. Its length must therefore
                // be odd, and it must hold at least five bytes: count, two address bytes, type and
                // checksum.
                if (((len = (str.length() - 1) / 2) < 5) || (str.length() % 2 == 0)) {
                    JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                    ConverterLink.close();
                    return;
                }
                len = Integer.parseInt(str.substring(1, 3), 16);  // data number
                addr = Integer.parseInt(str.substring(3, 7), 16);
                id = Integer.parseInt(str.substring(7, 9), 16);
                // The count byte must equal the number of data bytes; e.g. 16 data bytes make 21
                // bytes in all, a 43-character line.
                if (len + 5 != ((str.length() - 1) / 2)) {
                    JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                    ConverterLink.close();
                    return;
                }
                // The checksum is the low byte of the sum of all bytes but the last, negated in
                // two's complement, and it must equal the last byte. E.g. 02 00 00 04 00 00 sums
                // to 0x06 and needs 0xFA.
                for (sum = 0, idx = 0; idx < ((str.length() - 1) / 2 - 1); idx++) {
                    sum += Integer.parseInt(str.substring(2 * idx + 1, 2 * idx + 3), 16);
                    sum &= 0xff;
                }
                sum ^= 0xff;
                sum += 0x01;
                sum &= 0xff;
                if (sum != Integer.parseInt(str.substring(str.length() - 2, str.length()), 16)) {
                    JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                    ConverterLink.close();
                    return;
                }
                switch (id) {
                    case 0:    // data
                        // work only with 4 bytes (double word) lines, so firmware code address be divided by 2
                        if ((len < 4) || (len % 4 != 0)) {
                            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                            ConverterLink.close();
                            return;
                        }
                        // Addresses are in bytes: halving gives the device's word address, and
                        // halving again gives the image index. E.g. byte address 0x1000 with
                        // upperAddress 0 gives word 0x800 and index 0x400. Data outside the image
                        // is skipped, not rejected.
                        int wordAddr = (upperAddress + addr) / 2;
                        idx = wordAddr / 2;
                        // Only three of every four bytes are used; e.g. "56341200" gives 0x123456,
                        // and its last pair is ignored.
                        for (int w = 0; w < len / 4; w++, idx++) {
                            if ((idx < firmwareImage.length) && (wordAddr >= 0)) {
                                // each 4-byte group holds a 24-bit word, least significant byte first
                                firmwareImage[idx] = (Integer.parseInt(str.substring(9 + 8 * w + 4, 9 + 8 * w + 6), 16) << 16)
                                        + (Integer.parseInt(str.substring(9 + 8 * w + 2, 9 + 8 * w + 4), 16) << 8)
                                        + Integer.parseInt(str.substring(9 + 8 * w, 9 + 8 * w + 2), 16);
                            }
                        }
                        // the first two words are always overwritten
                        firmwareImage[0] = 0x00040100;
                        firmwareImage[1] = 0x00000000;
                        break;
                    // End records are accepted and ignored, and any records after them are still
                    // processed.
                    case 1:
                        break;
                    case 4:
                        // Type 4 sets bits 16 and up of the byte address for the data records that
                        // follow; e.g. 0001 adds 0x10000.
                        upperAddress = Integer.parseInt(str.substring(9, 13), 16) << 16;
                        break;

                    default:
                        JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                        ConverterLink.close();
                        return;
                }
            }

            // Scans down from the end for the last word that a data record changed. A file that
            // sets nothing leaves -1 here.
            for (firmwareTopIndex = firmwareImage.length - 1; firmwareTopIndex >= 0; firmwareTopIndex--) {
                if (firmwareImage[firmwareTopIndex] != 0x00ffffff) {
                    break;
                }
            }
            // firmwareTopIndex is the last valid address of the firmware image

            if (firmwareTopIndex < 0x0500) {

                // run writes the region from 0x0500 only up to firmwareTopIndex, so an image that
                // ends below 0x0500 is rejected.
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
                ConverterLink.close();
                return;
            }

            // The dialog is sized, centred on the main frame and moved by 23 and 32 pixels. run is
            // started before setVisible so that it can update progressBar while the dialog is
            // shown.
            MiviViaJFrame.progressBar.setValue(1);
            MiviViaJFrame.progressDialog.pack();
            MiviViaJFrame.progressDialog.setLocationRelativeTo(MiviViaJFrame.instance);
            MiviViaJFrame.progressDialog.setLocation(MiviViaJFrame.progressDialog.getLocation().x + 23, MiviViaJFrame.progressDialog.getLocation().y + 32);
            new Thread(new UnitConverter(), "prg").start();
            MiviViaJFrame.progressDialog.setVisible(true);

            // The flag is read after setVisible returns. run disposes the dialog on both of its
            // exits, and sets the flag first on success.
            if (firmwareUpdateOk) {
                ConverterLink.checkReady();
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Firmware Updated Successfully", "Info", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(MiviViaJFrame.instance, "Update Failed!", "Error", JOptionPane.ERROR_MESSAGE);
            }
            ConverterLink.close();
            return;
        } catch (Exception ex) {
            // Any exception, whether from cipher setup, file reading, parsing or the link, ends
            // with the I/O Error dialog and closes the link.
            JOptionPane.showMessageDialog(MiviViaJFrame.instance, "I/O Error!", "Error", JOptionPane.ERROR_MESSAGE);
            ConverterLink.close();
            return;
        }
    }

    /**
     * Formats a value already in the display unit. Its precision comes from the same bit tests and
     * unit settings as roundToUnitScale, and then depends on magnitude. Two-decimal units print 0
     * decimals from 100, 1 from 10, and 2 below that. Finer units print 5 decimals from 10, 4 from
     * 100, down to 0 from a million, and keep their own count below 10. E.g. 123.456 V/m rounds to
     * 123.46 and prints "123".
     */
    public static String formatValueByRange(float val, int probeModel) {
        float roundingScale = 100.0f;
        int decimals = 2;

        if ((probeModel & 0x8000) != 0) {   // S
            if (0 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 100.0f;
                decimals = 2;
            } else if (1 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 10000.0f;
                decimals = 4;
            } else if (2 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 100000.0f;
                decimals = 5;
            } else {
                roundingScale = 1000000.0f;
                decimals = 6;
            }
        } else if ((probeModel & 0x2000) != 0) {   // LFM
            if (0 == MiviViaJFrame.lfMagneticUnit) {
                roundingScale = 100.0f;
                decimals = 2;
            } else {
                roundingScale = 1000.0f;
                decimals = 3;
            }
        } else if ((probeModel & 0x1000) != 0) {   //HFM
            if (1 == MiviViaJFrame.hfMagneticUnit) {  // W/m2
                roundingScale = 100000.0f;
                decimals = 5;
            } else {
                roundingScale = 100.0f;
                decimals = 2;
            }
        }

        // Rounds half up by adding 0.5 and truncating with an int cast; e.g. 0.123456 × 1000000 +
        // 0.5 truncates to 123456, which gives 0.123456.
        float rounded = ((int) ((val * roundingScale) + 0.50f)) / roundingScale;
        if (decimals == 2) {
            if (rounded >= 100.0f) {
                decimals = 0;
            } else if (rounded >= 10.0f) {
                decimals = 1;
            }
        } else {
            if (rounded >= 1000000.0f) {
                decimals = 0;
            } else if (rounded >= 100000.0f) {
                decimals = 1;
            } else if (rounded >= 10000.0f) {
                decimals = 2;
            } else if (rounded >= 1000.0f) {
                decimals = 3;
            } else if (rounded >= 100.0f) {
                decimals = 4;
            } else if (rounded >= 10.0f) {
                decimals = 5;
            }
        }
        // With 0 decimals the already rounded value is rounded again to an integer. replace turns
        // a locale's decimal comma into a dot.
        if (decimals > 0) {
            return String.format("%." + decimals + "f", (rounded)).replace(',', '.');
        } else {
            return Integer.toString((int) (rounded + 0.5f));
        }
    }

    /**
     * Snapshot counterpart of formatValueByRange, keyed by unit code: 0x04 allows up to 4
     * decimals, 0x05 up to 5, 0x06 up to 6, and other codes 2. Each decade below 100 adds one
     * decimal until that limit; e.g. 0.0567 with code 0x05 falls in the 0.01 band and stays
     * 0.0567. Results come from Double.toString, so they carry no padding zeros: 2.5 prints as
     * "2.5".
     */
    public static String formatDoubleByDigits(double val, int unitCode) {
        int digits = 2;
        if (unitCode == 0x04) {
            digits = 4;
        } else if (unitCode == 0x05) {
            digits = 5;
        } else if (unitCode == 0x06) {
            digits = 6;
        } else {
            digits = 2;
        }

        if (digits == 2) {
            if (val >= 100.0) {
                return Integer.toString((int) (val + 0.5));
            } else if (val >= 10.0) {
                return Double.toString(((int) (val * 10 + 0.5)) / 10.);
            } else {
                return Double.toString(((int) (val * 100 + 0.5)) / 100.);
            }
        } else if (digits == 4) {
            if (val >= 100.0) {
                return Integer.toString((int) (val + 0.5));
            } else if (val >= 10.0) {
                return Double.toString(((int) (val * 10 + 0.5)) / 10.);
            } else if (val >= 1.0) {
                return Double.toString(((int) (val * 100 + 0.5)) / 100.);
            } else if (val >= 0.1f) {
                return Double.toString(((int) (val * 1000 + 0.5)) / 1000.);
            } else {
                return Double.toString(((int) (val * 10000 + 0.5)) / 10000.);
            }
        } else if (digits == 5) {
            if (val >= 100.0) {
                return Integer.toString((int) (val + 0.5));
            } else if (val >= 10.0) {
                return Double.toString(((int) (val * 10 + 0.5)) / 10.);
            } else if (val >= 1.0) {
                return Double.toString(((int) (val * 100 + 0.5)) / 100.);
            } else if (val >= 0.1f) {
                return Double.toString(((int) (val * 1000 + 0.5)) / 1000.);
            } else if (val >= 0.01f) {
                return Double.toString(((int) (val * 10000 + 0.5)) / 10000.);
            } else {
                return Double.toString(((int) (val * 100000 + 0.5)) / 100000.);
            }
        } else {
            if (val >= 100.0) {
                return Integer.toString((int) (val + 0.5));
            } else if (val >= 10.0) {
                return Double.toString(((int) (val * 10 + 0.5)) / 10.);
            } else if (val >= 1.0) {
                return Double.toString(((int) (val * 100 + 0.5)) / 100.);
            } else if (val >= 0.1f) {
                return Double.toString(((int) (val * 1000 + 0.5)) / 1000.);
            } else if (val >= 0.01f) {
                return Double.toString(((int) (val * 10000 + 0.5)) / 10000.);
            } else if (val >= 0.001f) {
                return Double.toString(((int) (val * 100000 + 0.5)) / 100000.);
            } else {
                return Double.toString(((int) (val * 1000000 + 0.5)) / 1000000.);
            }
        }
    }

    /**
     * Rounds to the step that formatValueByRange uses for the same part number and settings; e.g.
     * 0.12345678 in W/m2 at scale 100000 gives 0.12346.
     */
    private static float roundToUnitScale(float val, int probeModel) {
        float roundingScale = 100.0f;

        if ((probeModel & 0x8000) != 0) {   // S
            if (0 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 100.0f;
            } else if (1 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 10000.0f;
            } else if (2 == MiviViaJFrame.eFieldUnit) {
                roundingScale = 100000.0f;
            } else {
                roundingScale = 1000000.0f;
            }
        } else if ((probeModel & 0x2000) != 0) {   // LFM
            if (0 == MiviViaJFrame.lfMagneticUnit) {
                roundingScale = 100.0f; // uT
            } else {
                roundingScale = 1000.0f; // A/m
            }
        } else if ((probeModel & 0x1000) != 0) {   //HFM
            if (1 == MiviViaJFrame.hfMagneticUnit) {  // W/m2
                roundingScale = 100000.0f;
            } else {
                roundingScale = 100.0f;
            }
        }

        return ((int) ((val * roundingScale) + 0.50f)) / roundingScale;
    }

    /**
     * Unit-code counterpart of roundToUnitScale, used for snapshot cells: 0x04 rounds to 4
     * decimals, 0x05 to 5, 0x06 to 6, and other codes to 2. The scale is a float, so the quotient
     * is a float widened back to double.
     */
    private static double roundDoubleToDigits(double val, int unitCode) {
        float roundingScale = 100.0f;
        if (unitCode == 0x04) {
            roundingScale = 10000.0f;
        } else if (unitCode == 0x05) {
            roundingScale = 100000.0f;
        } else if (unitCode == 0x06) {
            roundingScale = 1000000.0f;
        }

        return ((int) ((val * roundingScale) + 0.50f)) / roundingScale;
    }

    /**
     * Works like formatValueByRange, but precision depends only on rangeSetting: below 4 it starts
     * at two decimals, from 4 up at six, and is then trimmed by magnitude the same way.
     */
    public static String formatValueFixed(float val, int rangeSetting) {
        float roundingScale = 1000000.0f;
        int decimals = 6;

        if (rangeSetting < 4) {
            roundingScale = 100.0f;
            decimals = 2;
        }

        float rounded = ((int) ((val * roundingScale) + 0.50f)) / roundingScale;
        if (decimals == 2) {
            if (rounded >= 100.0f) {
                decimals = 0;
            } else if (rounded >= 10.0f) {
                decimals = 1;
            }
        } else {
            if (rounded >= 1000000.0f) {
                decimals = 0;
            } else if (rounded >= 100000.0f) {
                decimals = 1;
            } else if (rounded >= 10000.0f) {
                decimals = 2;
            } else if (rounded >= 1000.0f) {
                decimals = 3;
            } else if (rounded >= 100.0f) {
                decimals = 4;
            } else if (rounded >= 10.0f) {
                decimals = 5;
            }
        }
        if (decimals > 0) {
            return String.format("%." + decimals + "f", (rounded)).replace(',', '.');
        } else {
            return Integer.toString((int) (rounded + 0.5f));
        }
    }

    /**
     * Uploads firmwareImage in 32-word blocks on the "prg" thread. Each of 512 steps advances a
     * 9-bit value and visits pages 2, 1 and 0, giving a block start of 32 × (page × 512 + value).
     * Only blocks starting below 0x0080, or from 0x0500 up to firmwareTopIndex, are sent. A failed
     * upload disposes the dialog and returns with firmwareUpdateOk still false.
     */
    @Override
    public final void run() {
        int page;
        int i, step, blockStart;
        // 128 × 256 / 1024 = 32 words per block.
        int[] firmwareImageSector = new int[128 * 256 / 1024];

        firmwareUpdateOk = false;
        Random rnd = new Random(new java.util.Date().getTime());
        // The seed is the current time, so the start value, 0 to 511, and with it the block order,
        // can differ between runs.
        int LFSRVal = rnd.nextInt(512);
        for (step = 0; step < 128 * 4; step++) {
            // The next value is the old value shifted left plus the old value XOR 0x11, masked to
            // 9 bits so it stays between 0 and 511.
            LFSRVal = (LFSRVal << 1) + (LFSRVal ^ 0x011);
            LFSRVal &= 0x01ff;  // 9 bits width
            for (page = 2; page >= 0; page--) {
                // E.g. page 2 and value 511 give 32 × 1535 = 49120, whose 32 words end exactly at
                // the end of the 49152-word image.
                blockStart = 0x00000020 * ((page << 9) + LFSRVal);

                // Blocks starting from 0x0080 to 0x04FF are never sent. A block that starts at or
                // below firmwareTopIndex is sent whole, even when it runs past that index.
                if (((blockStart >= 0x0000 && blockStart < 0x0080)
                    || (blockStart >= 0x0500 && blockStart <= firmwareTopIndex)))
                {
                    for (i = 0; i < 128 * 256 / 1024; i++) {
                        firmwareImageSector[i] = firmwareImage[blockStart + i];
                    }
                    // The device address is twice the image index, the word-address form that
                    // loadFirmware derived by halving byte addresses.
                    if (!ConverterLink.uploadFirmware(blockStart * 2, firmwareImageSector)) {
                        MiviViaJFrame.progressDialog.dispose();
                        return;
                    }
                    // Progress counts visits, 3 per step, out of 1536; e.g. step 255 at page 0
                    // gives 100 × 767 / 1536, which is 49 percent. It only moves on steps where a
                    // block is sent.
                    MiviViaJFrame.progressBar.setValue((int) ((100 * (3 * step + (2 - page))) / ((128 * 4 * 3) / 1.0f)));
                }
            }
        }
        // Reached only when no block upload failed. The flag is set before dispose, since
        // loadFirmware reads it after the dialog closes.
        firmwareUpdateOk = true;
        MiviViaJFrame.progressDialog.dispose();
    }
}
