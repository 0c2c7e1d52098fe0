package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * ConverterLink against the converter stand-in serving a builder image.
 */
public class ConverterLinkTest
{
    @After
    public void tearDown()
    {
        ConverterLink.close();
        System.clearProperty("jd2xx.image");
        System.clearProperty("jd2xx.status");
        System.clearProperty("jd2xx.firmware");
    }

    @Test
    public void synchronizeReadsStatusAndFirmwareWords() throws IOException
    {
        MeterImageBuilder b = new MeterImageBuilder();
        b.status = 0x4110;
        b.firmware = 0x0205;
        b.install();

        assertTrue(ConverterLink.open());
        assertTrue(ConverterLink.synchronize(false));
        assertEquals(0x4110, ConverterLink.readStatus());
        assertTrue(ConverterLink.flagSet);
        assertEquals(0x0205, ConverterLink.getFirmwareVersion());
    }

    /**
     * A device id read whose transfer fails gives 0, not the bytes an earlier reply left behind.
     */
    @Test
    public void deviceIdReadThatFailsGivesZero() throws IOException
    {
        new MeterImageBuilder().install();

        assertTrue(ConverterLink.open());
        assertTrue(ConverterLink.synchronize(false));
        // Closing after a successful synchronize leaves earlier reply bytes in the buffer while
        // making the next transfer fail, so a result of 0 shows those bytes are not reused.
        ConverterLink.close();
        assertEquals(0, ConverterLink.readDeviceId());
    }

    @Test
    public void segmentReadReturnsTheImageBlocks() throws IOException
    {
        MeterImageBuilder b = new MeterImageBuilder();
        MeterImageBuilder.Monitoring p = b.addMonitoring(0x8207, 7, "E", MeterImageBuilder.time("2015-06-01 10:00:00"));
        for(int i = 0; i < 100; i++)
        {
            p.sample(0.1f * i, 1.5f, 2.25f, 21.0f + i);
        }
        b.addSnapshot(0x8207, 7, MeterImageBuilder.time("2015-06-01 09:00:00"), 1.0f, 2.0f, 3.0f);
        byte image[] = b.toBytes();
        b.install();

        assertTrue(ConverterLink.open());
        assertTrue(ConverterLink.synchronize(false));

        // Segment 0 from block 1 (an odd level) reaches the snapshots; segment 1 holds the samples.
        int reads[][] = { { 0, 1 }, { 1, 0 } };
        for(int r[] : reads)
        {
            assertTrue(ConverterLink.readSegment((byte) r[0], r[1]));

            for(int k = 0; k < 64; k++)
            {
                for(int j = 0; j < 128; j++)
                {
                    // A segment spans 64 KiB of the image and a block 128 bytes, while the reply
                    // holds 3 leading bytes and then 133 bytes per block; for segment 1, block 0,
                    // k = 2, j = 5, image byte 65797 must equal buffer byte 274.
                    assertEquals(image[(r[0] << 16) + ((r[1] + k) << 7) + j], ConverterLink.responseBuffer[3 + k * 133 + j]);
                }
            }
        }
    }
}
