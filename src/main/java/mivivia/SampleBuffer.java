/*
 * Keeps a static ring of 86400 samples, plus running minima and maxima over every value added
 * since the last reset. Each row holds a timestamp in milliseconds, its formatted text, x, y, z,
 * iso, average and temperature. add writes at writeIndex, wraps to slot 0 after the last slot and
 * stops counting at 86400, so once the ring is full each add replaces the oldest row. getValue and
 * the min and max getters scale field values through convert, which depends on sensorType and the
 * unit of the latest add, and give temperatures in °F when temperatureUnit is 1.
 */
package mivivia;

import java.util.Date;
import java.util.TimeZone;

public final class SampleBuffer {
    public static int count = 0;
    private static int writeIndex = 0;
    public static int sensorType = 0;
    public static int unit = 0;
    private static Date sampleTime;
    private static Object[][] samples = new Object[86400][8];
    private static float isoMax;
    private static float isoMin;
    private static float avgMax;
    private static float avgMin;
    private static float xMax;
    private static float xMin;
    private static float yMax;
    private static float yMin;
    private static float zMax;
    private static float zMin;
    private static float tempMax;
    private static float tempMin;

    public static void add(Date tDate, float iso, float avg, float x, float y, float z, float t, int unitCode) {
	unit = unitCode;
	sampleTime = new Date();
	// sampleTime still holds the current time here, so the zone offset is looked up for the moment
	// of the call, not for tDate.
	sampleTime.setTime(tDate.getTime() - TimeZone.getDefault().getOffset(sampleTime.getTime()));
	samples[writeIndex][0] = sampleTime.getTime();
	samples[writeIndex][1] = MiviViaJFrame.dateFormat.format(sampleTime).replace('-',  '/') + ", " +  MiviViaJFrame.timeFormat.format(sampleTime).replace('.', ':');
	samples[writeIndex][2] = x;
	samples[writeIndex][3] = y;
	samples[writeIndex][4] = z;
	samples[writeIndex][5] = iso;
	samples[writeIndex][6] = avg;
	samples[writeIndex][7] = t;
	// The first add after a reset seeds every minimum and maximum from this sample; a negative avg
	// marks no average and seeds both average extremes with -1.
	if (count == 0) {
	    xMin = x;
	    xMax = x;
	    yMin = y;
	    yMax = y;
	    zMin = z;
	    zMax = z;
	    isoMin = iso;
	    isoMax = iso;
	    if (avg >= 0f) {
		avgMin = avg;
		avgMax = avg;
	    } else {
		avgMin = -1f;
		avgMax = -1f;
	    }
	    tempMin = t;
	    tempMax = t;
	} else {
	    if (x > xMax) {
		xMax = x;
	    }
	    if (x < xMin) {
		xMin = x;
	    }
	    if (y > yMax) {
		yMax = y;
	    }
	    if (y < yMin) {
		yMin = y;
	    }
	    if (z > zMax) {
		zMax = z;
	    }
	    if (z < zMin) {
		zMin = z;
	    }
	    if (iso > isoMax) {
		isoMax = iso;
	    }
	    if (iso < isoMin) {
		isoMin = iso;
	    }
	    if (avg >= 0.0f && avg > avgMax) {
		avgMax = avg;
	    }
	    // Negative averages are skipped, and an avgMin still at -1 is replaced by the first valid
	    // one, so averages -1 then 0.5 leave avgMin and avgMax at 0.5.
	    if ((avg >= 0.0f) && (avg < avgMin || avgMin < 0f)) {
		avgMin = avg;
	    }
	    if (t > tempMax) {
		tempMax = t;
	    }
	    if (t < tempMin) {
		tempMin = t;
	    }
	}
	// After slot 86399 the next write goes to slot 0, overwriting the oldest sample.
	if (writeIndex < 86399) {
	    writeIndex++;
	} else {
	    writeIndex = 0;
	}
	// count stops at 86400, which getValue uses to know the ring has wrapped.
	if (count < 86400) {
	    count++;
	}
    }

    /**
     * Rows outside 0 to count - 1 give null for the time column and -10000 for every other column.
     */
    public static Object getValue(int row, int col) {
	if (row < count && row >= 0) {
	    // Until the ring is full, a row number is its slot.
	    if (count < 86400) {
		if (col >= 2 && col <= 6) {
		    // Columns 2 to 6 are scaled; column 0 is the raw timestamp and column 1 the text.
		    return convert((float) samples[row][col]);
		} else if (col == 7 && MiviViaJFrame.temperatureUnit == 1) {
		    // Temperatures are stored in °C and converted here when temperatureUnit is 1. For example, 20
		    // °C gives 68 °F.
		    return 9f * (float) samples[row][col] / 5f + 32f;
		} else {
		    return samples[row][col];
		}
	    } else {
		if (col >= 2 && col <= 6) {
		    // Once the ring is full, writeIndex points at the oldest slot, so row 0 maps there;
		    // with writeIndex 5, row 86399 maps to (5 + 86399) % 86400 = 4, the newest.
		    return convert((float) samples[(writeIndex + row) % 86400][col]);
		} else if (col == 7 && MiviViaJFrame.temperatureUnit == 1) {
		    return 9f * (float) samples[(writeIndex + row) % 86400][col] / 5f + 32f;
		} else {
		    return samples[(writeIndex + row) % 86400][col];
		}
	    }
	} else if (col == 1) {
	    return null;
	}
	return new Float(-10000.0f);
    }

    /**
     * Only the counters, the sensor type and the unit are cleared; old rows and extremes stay
     * until later adds overwrite or reseed them.
     */
    public static void reset(int sensorType) {
	count = 0;
	writeIndex = 0;
	SampleBuffer.sensorType = sensorType;
	unit = 0;
    }

    // Scales a stored value according to the sensor type and the unit.
    private static float convert(float value) {
	// Values of zero or below, including the -1 marker, come back unchanged.
	if (value <= 0.0f) {
	    return value;
	}
	// The 0xA000 test must come before the 0x8000 bit test, since 0xA000 also has that bit set;
	// with sensorType 0xA123 and unit 1, a value of 2 becomes 754.
	if ((sensorType & 0xF000) == 0xA000) {
	    switch (unit) {
	    case 1:
		return value * 377f;
	    case 6:
		return value * value * 37.7f;
	    case 5:
		return value * value * 377f;
	    default:
		return value;
	    }
	} else if ((sensorType & 0x8000) != 0) {
	    switch (unit) {
	    case 4:
		return value / 377f;
	    case 6:
		return value * value / 3770f;
	    case 5:
		return value * value / 377f;
	    default:
		return value;
	    }
	} else if ((sensorType & 0xF000) == 0x6000) {
	    if (unit == 2) {
		return value;
	    } else {
		return value / 1.256637f;
	    }
	} else if ((sensorType & 0xF000) == 0x5000) {
	    if (unit == 5) {
		return value * value / 377f;
	    } else {
		return value;
	    }
	}
	return value;
    }

    public static float getIsoMax() {
	return convert(isoMax);
    }

    public static float getIsoMin() {
	return convert(isoMin);
    }

    public static float getAvgMax() {
	return convert(avgMax);
    }

    public static float getAvgMin() {
	return convert(avgMin);
    }

    public static float getXMax() {
	return convert(xMax);
    }

    public static float getXMin() {
	return convert(xMin);
    }

    public static float getYMax() {
	return convert(yMax);
    }

    public static float getYMin() {
	return convert(yMin);
    }

    public static float getZMax() {
	return convert(zMax);
    }

    public static float getZMin() {
	return convert(zMin);
    }

    /**
     * Temperatures are not passed through convert; only the °F conversion applies, so 25 °C gives
     * 77 °F.
     */
    public static float getTempMax() {
	if (MiviViaJFrame.temperatureUnit == 1) {
	    return 9f * tempMax / 5f + 32f;
	} else {
	    return tempMax;
	}
    }

    public static float getTempMin() {
	if (MiviViaJFrame.temperatureUnit == 1) {
	    return 9f * tempMin / 5f + 32f;
	} else {
	    return tempMin;
	}
    }
}
