package mldt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks the calibration rule of MeterData.convLut on a three-row table.
 */
public class MeterDataTest {

    /**
     * Interpolation inside each row pair, the exact value on a row, and the end values held
     * outside the table.
     */
    @Test
    public void convLutInterpolatesAndHoldsEnds() {
        MeterData meter = new MeterData(1, new int[] {1}, 3, 0);
        MeterData.Lut lut = meter.lutX[0];
        lut.rawAD = new int[] {1000, 2000, 4000};
        lut.outVal = new float[] {0.5f, 2.5f, 10.5f};

        // inside: first and second row pair
        assertEquals(1.5f, meter.convLut(1500, lut), 1e-6f);
        // 3000 is halfway from 2000 to 4000, so 2.5 + 0.5 * 8 = 6.5; likewise 1500 gives 0.5 + 0.5
        // * 2 = 1.5.
        assertEquals(6.5f, meter.convLut(3000, lut), 1e-6f);
        // exactly on a row: that row's value, with no rounding
        assertEquals(2.5f, meter.convLut(2000, lut), 0f);
        // below and above the table: the end rows' values
        assertEquals(0.5f, meter.convLut(0, lut), 0f);
        assertEquals(10.5f, meter.convLut(0xFFFFFF, lut), 0f);
    }
}
