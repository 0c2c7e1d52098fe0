/*
 * Talks to a USB serial converter through the JD2XX library, using one static device handle and
 * two static buffers that every call overwrites, so a caller must use responseBuffer before the
 * next call. open must run first to find the device and set 921600 baud; synchronize then polls
 * with 0x55 bytes until an 8-byte status reply arrives and stores the words later returned by
 * readStatus and getFirmwareVersion. Most commands are framed as 0x55, a command byte, an optional
 * payload and a 16-bit little-endian byte-sum checksum, and go through transfer, which picks the
 * reply size from the command byte and checks the echo and checksum. uploadFirmware, readDeviceId
 * and checkReady instead use a two-byte complement header and no checksum, with payloads scrambled
 * by rotateXor.
 */
package mivivia;

import java.io.IOException;

import jd2xx.JD2XX;

public final class ConverterLink
{
    /**
     * Last status and firmware version words read by synchronize; both are reset to 0 on open and
     * at the start of every synchronize.
     */
    private static int statusWord = 0;
    private static int firmwareVersion = 0;
    /**
     * Set by readStatus from bit 14 of the status word; package-visible.
     */
    static boolean flagSet = false;
    /**
     * Sized for the largest outgoing frame, writeBlock's 0x55, command byte, 128 data bytes and 2
     * checksum bytes.
     */
    private static byte commandBuffer[] = new byte[132];
    /**
     * Sized for the largest reply, the 64 packets of 133 bytes that transfer reads for a segment
     * command; every read starts at index 0, so its contents last only until the next call.
     */
    static byte responseBuffer[] = new byte[8512];
    /**
     * Stays null until open creates it; most commands return false while it is null.
     */
    private static JD2XX device;

    public static boolean open()
    {
        // Clears values from an earlier session, so readStatus reports 0 until synchronize
        // succeeds again.
        statusWord = 0;
        firmwareVersion = 0;

        try
        {
            device = new JD2XX();
        }
        catch(UnsatisfiedLinkError e)
        {
            // JD2XX needs a native library; if it or the class cannot be loaded, open returns
            // false instead of throwing.
            return false;
        }
        catch(NoClassDefFoundError e)
        {
            return false;
        }

        try
        {
            device.openByDescription("USB OPTICAL CONVERTER");
            device.resetDevice();
            device.setBaudRate(921600);
            // synchronize later sets an 11 ms read timeout while polling and 200 ms once synced,
            // so this 2000 ms read timeout applies only until then.
            device.setTimeouts(2000, 0);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Writes single 0x55 bytes until an 8-byte reply starting with 0x55 and carrying a valid
     * checksum arrives; tries 555 times with moreTries, otherwise 111.
     */
    public static boolean synchronize(boolean moreTries)
    {
        statusWord = 0;
        firmwareVersion = 0;

        if(device == null)
        {
            return false;
        }

        try
        {
            // A short read timeout keeps each unanswered poll cheap: 111 tries wait about 1.2 s in
            // reads at most, 555 tries about 6 s.
            device.setTimeouts(11, 0);

            int i = 0;
            do
            {
                if(i >= (moreTries ? 555 : 111))
                {
                    break;
                }

                device.write(85);

                // A read shorter than 8 bytes, a wrong lead byte or a bad checksum counts as one
                // failed try.
                if(device.read(responseBuffer, 0, 8) != 8
                   || responseBuffer[0] != 85
                   || !verifyChecksum(8))
                {
                    i++;
                    continue;
                }

                // Both words are little-endian: bytes 2 and 3 holding 0x34 and 0x12 give 0x1234.
                statusWord = ((responseBuffer[3] & 0xff) << 8) + (responseBuffer[2] & 0xff);
                firmwareVersion = ((responseBuffer[5] & 0xff) << 8) + (responseBuffer[4] & 0xff);

                // Leaves a 200 ms read timeout for the command calls that follow.
                device.setTimeouts(200, 0);

                return true;
            }
            while(true);

            return false;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    public static boolean close()
    {
        if(device == null)
        {
            return false;
        }

        try
        {
            device.close();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Bit 15 goes to MiviViaJFrame.statusBit15 as 1 or 0 and bit 14 to flagSet; for example 0xC012
     * sets both, 0x4000 sets only flagSet. Reads only the word stored by the last synchronize,
     * without talking to the device.
     */
    public static int readStatus()
    {
        if((statusWord & 0x8000) != 0)
        {
            MiviViaJFrame.statusBit15 = 1;
        }
        else
        {
            MiviViaJFrame.statusBit15 = 0;
        }

        flagSet = (statusWord & 0x4000) != 0;

        return statusWord;
    }

    public static int getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Sends the 4-byte frame 0x55 0x00 0x55 0x00 (the checksum of 85 is 0x55 0x00) and waits for
     * no reply; readBlock reads a 132-byte frame whose command byte is also 0, the size transfer
     * expects for command 0.
     */
    public static boolean sendPing()
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        commandBuffer[1] = (byte) 0x00;

        if(!appendChecksum(4))
        {
            return false;
        }

        try
        {
            if(device.write(commandBuffer, 0, 4) != 4)
            {
                return false;
            }
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Asks for one segment and block; transfer then expects the 8512-byte reply because the
     * command byte's high nibble is 0xF. Example: segment 3, block 5 gives 0x55 0xF7 0x02, and the
     * sum 334 = 0x014E is appended as 0x4E 0x01.
     */
    public static boolean readSegment(byte segment, int block)
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        // The low nibble holds the segment in bits 1-3 (segment 0-7) and bit 0 of block; the rest
        // of block goes into byte 2, so block 0-511 is carried whole.
        commandBuffer[1] = (byte) (0xf0 | (segment * 2 & 0xe) | (block & 0x01));
        commandBuffer[2] = (byte) (block >> 1);

        if(!transfer(5))
        {
            return false;
        }

        return true;
    }

    /**
     * data must hold at least 128 bytes; only the first 128 are sent, in a 132-byte frame with
     * command byte 0x11, and a 4-byte echo is expected back.
     */
    public static boolean writeBlock(byte data[])
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        commandBuffer[1] = (byte) (0x11);

        for(int i = 0; i < 128; i++)
        {
            commandBuffer[i + 2] = data[i];
        }

        if(!transfer(132))
        {
            return false;
        }

        return true;
    }

    public static boolean sendMode(byte sampleRate, byte averaging)
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        // Only the low two bits of each argument are kept: sampleRate 2 and averaging 1 give 0x20
        // | 0x08 | 0x01 = 0x29.
        commandBuffer[1] = (byte) (0x20 | ((sampleRate & 3) << 2) | (averaging & 3));

        if(!transfer(4))
        {
            return false;
        }

        return true;
    }

    /**
     * Only the low 32 bits of seconds are sent, little-endian.
     */
    public static boolean sendClock(long seconds)
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        commandBuffer[1] = (byte) 0x30;
        commandBuffer[2] = (byte)((seconds)       & 0xff);
        commandBuffer[3] = (byte)((seconds >> 8)  & 0xff);
        commandBuffer[4] = (byte)((seconds >> 16) & 0xff);
        commandBuffer[5] = (byte)((seconds >> 24) & 0xff);

        // Six header and payload bytes plus two checksum bytes make the 8-byte frame; the reply is
        // the 4-byte echo.
        if(!transfer(8))
        {
            return false;
        }

        return true;
    }

    public static boolean sendStopRequest()
    {
        if(device == null)
        {
            return false;
        }

        commandBuffer[0] = (byte) 0x55;
        commandBuffer[1] = (byte) 0x40;

        if(!transfer(4))
        {
            return false;
        }

        return true;
    }

    /**
     * Sums the first len-2 bytes as unsigned values and requires the sum's low and high bytes in
     * the last two positions; lengths below 3 or beyond the buffer fail. For the lengths used
     * here, at most 132, the sum stays below 65536.
     */
    private static boolean verifyChecksum(int len)
    {
        int checksum = 0;

        if(len < 3 || len > responseBuffer.length)
        {
            return false;
        }

        for(int i = 0; i < len - 2; i++)
        {
             checksum += (responseBuffer[i] & 0xff);
        }

        if((checksum & 0xff) != (responseBuffer[len - 2] & 0xff))
        {
            return false;
        }

        if(((checksum >> 8) & 0xff) != (responseBuffer[len - 1] & 0xff))
        {
            return false;
        }

        return true;
    }

    /**
     * Writes the same sum the device reply is checked with: 0x55 and 0x00 sum to 85, stored as
     * 0x55 0x00 in bytes 2 and 3.
     */
    private static boolean appendChecksum(int len)
    {
        int checksum = 0;

        if(len < 3 || len > commandBuffer.length)
        {
            return false;
        }

        for(int i = 0; i < len - 2; i++)
        {
             checksum += (commandBuffer[i] & 0xff);
        }

        commandBuffer[len - 2] = (byte)checksum;
        commandBuffer[len - 1] = (byte)(checksum >> 8);

        return true;
    }

    // Sends the command with its checksum, then reads and checks the reply
    private static boolean transfer(int len)
    {
        int expect;
        int bytesread = 0;

        if(!appendChecksum(len))
        {
            return false;
        }

        // The reply size follows from the command byte: 0 means a 132-byte frame, a 0xF high
        // nibble means 8512 bytes of segment data, and anything else means a 4-byte echo.
        if(commandBuffer[1] == 0)
        {
            expect = 132;
        }
        else if(((byte)(commandBuffer[1] & 0xf0)) == ((byte) 0xf0))
        {
            expect = 8512;
        }
        else
        {
            expect = 4;
        }

        try
        {
            if(device.write(commandBuffer, 0, len) != len)
            {
                return false;
            }

            if(expect >= 133)
            {
                // Large replies arrive in 64 packets of 133 bytes, each acknowledged with one byte
                for(int i = 0; i < 64; i++)
                {
                    // Each packet lands in its own 133-byte slot; one short read leaves the total
                    // below 8512, so the check after the loop fails.
                    bytesread += device.read(responseBuffer, i * 133, 133);

                    // The acknowledgement is commandBuffer[0], the 0x55 lead byte.
                    if(device.write(commandBuffer, 0, 1) != 1)
                    {
                        return false;
                    }
                }
            }
            else
            {
                bytesread = device.read(responseBuffer, 0, expect);
            }

            if(expect != 8512)
            {
                // Small replies must echo the lead byte and the command byte and carry a valid
                // checksum.
                if(bytesread != expect || responseBuffer[0] != (byte) 0x55 || responseBuffer[1] != commandBuffer[1] || !verifyChecksum(expect))
                {
                    return false;
                }
            }
            else
            {
                // Only the first packet is checked for the echoed command and block bytes.
                if(bytesread != 8512 || responseBuffer[0] != (byte) 0x55 || responseBuffer[1] != commandBuffer[1] || responseBuffer[2] != commandBuffer[2])
                {
                    return false;
                }

                boolean checksumOK = true;

                if(8512 <= responseBuffer.length)
                {
                    for(int i = 0; i < 64; i++)
                    {
                        int checksum = 0;

                        // Each packet carries its own checksum over its first 131 bytes, stored
                        // low byte then high byte in its last two bytes.
                        for(int j = 0; j < 131; j++)
                        {
                            checksum += (responseBuffer[i * 133 + j] & 0xff);
                        }

                        if((checksum & 0xff) != (responseBuffer[(i + 1) * 133 - 2] & 0xff))
                        {
                            checksumOK = false;
                            break;
                        }

                        if(((checksum >> 8) & 0xff) != (responseBuffer[(i + 1) * 133 - 1] & 0xff))
                        {
                            checksumOK = false;
                            break;
                        }
                    }
                }
                else
                {
                    checksumOK = false;
                }

                if(!checksumOK)
                {
                    return false;
                }
            }
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads a 132-byte frame without sending anything first, so it depends on an earlier write
     * such as sendPing.
     */
    static boolean readBlock()
    {
        try
        {
            if(device.read(responseBuffer, 0, 132) != 132)
            {
                return false;
            }

            if(responseBuffer[0] != (byte) 0x55 || responseBuffer[1] != 0)
            {
                return false;
            }

            if(!verifyChecksum(132))
            {
                return false;
            }
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Sends a two-byte header whose second byte is the bitwise complement of the first, as
     * uploadFirmware and checkReady do, with no checksum. The 8-byte reply is put together
     * little-endian into a long; a short write, a short read or an I/O error returns 0.
     */
    static long readDeviceId()
    {
        commandBuffer[0] = 0x07;
        commandBuffer[1] = (byte) 0xf8;

        try
        {
            if(device.write(commandBuffer, 0, 2) != 2)
            {
                return 0;
            }

            if(device.read(responseBuffer, 0, 8) != 8)
            {
                return 0;
            }
        }
        catch(IOException e)
        {
            return 0;
        }

        return ((responseBuffer[7] & 0xffL) << 56)
             + ((responseBuffer[6] & 0xffL) << 48)
             + ((responseBuffer[5] & 0xffL) << 40)
             + ((responseBuffer[4] & 0xffL) << 32)
             + ((responseBuffer[3] & 0xffL) << 24)
             + ((responseBuffer[2] & 0xffL) << 16)
             + ((responseBuffer[1] & 0xffL) << 8)
             + ((responseBuffer[0] & 0xffL));
    }

    /**
     * Writes 32 words of 24 bits at a 24-bit address, then reads them back to compare. The write
     * frame is 2 header bytes, 3 address bytes and 96 data bytes, 101 in all, each scrambled by
     * rotateXor, and it must be answered by a single byte 1. The read-back command sends the same
     * address with other rotateXor parameters and expects 96 bytes.
     */
    static boolean uploadFirmware(int address, int[] words)
    {
        commandBuffer[0] = 0x05;
        commandBuffer[1] = (byte) 0xfa;

        commandBuffer[2] = rotateXor((byte) address,       (byte) 79, (byte) 1);
        commandBuffer[3] = rotateXor((byte) (address >> 8),(byte) 79, (byte) 1);
        commandBuffer[4] = rotateXor((byte) (address >> 16),(byte) 79, (byte) 1);

        // Each entry is sent low byte first; words must hold at least 32 values.
        for(int i = 0; i < 32; i++)
        {
            commandBuffer[5 + 3 * i] = rotateXor((byte) words[i],       (byte) 202, (byte) 2);
            commandBuffer[6 + 3 * i] = rotateXor((byte) (words[i] >> 8), (byte) 202, (byte) 2);
            commandBuffer[7 + 3 * i] = rotateXor((byte) (words[i] >> 16), (byte) 202, (byte) 2);
        }

        try
        {
            if(device.write(commandBuffer, 0, 101) != 101)
            {
                return false;
            }

            if(device.read(responseBuffer, 0, 1) != 1)
            {
                return false;
            }

            if(responseBuffer[0] != 1)
            {
                return false;
            }
        }
        catch(IOException e)
        {
            return false;
        }

        commandBuffer[0] = 0x03;
        commandBuffer[1] = (byte) 0xfc;

        commandBuffer[2] = rotateXor((byte) address,       (byte) 85, (byte) 2);
        commandBuffer[3] = rotateXor((byte) (address >> 8), (byte) 85, (byte) 2);
        commandBuffer[4] = rotateXor((byte) (address >> 16), (byte) 85, (byte) 2);

        try
        {
            if(device.write(commandBuffer, 0, 5) != 5)
            {
                return false;
            }

            if(device.read(responseBuffer, 0, 96) != 96)
            {
                return false;
            }
        }
        catch(IOException e)
        {
            return false;
        }

        for(int i = 0; i < 96; i++)
        {
            // Reverses a rotate-right-by-3 and XOR-172 scramble: XOR with 172 first, then rotate
            // left by 3 bits.
            byte data = (byte) (responseBuffer[i] ^ (byte) 172);
            responseBuffer[i] = (byte) (((data & 0xff) << 3) | ((data & 0xff) >> 5));
        }

        for(int i = 0; i < 32; i++)
        {
            // Read-back bytes come high byte first, unlike the low-first order used when sending,
            // and only the low 24 bits of each word are compared.
            if((words[i] & 0xffffff) != (((responseBuffer[3 * i]     & 0xff) << 16) +
                                         ((responseBuffer[1 + 3 * i] & 0xff) << 8) +
                                         ((responseBuffer[2 + 3 * i] & 0xff))))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the device answers the two-byte query with exactly one byte equal to 1.
     */
    static boolean checkReady()
    {
        commandBuffer[0] = 0x09;
        commandBuffer[1] = (byte) 0xf6;

        try
        {
            if(device.write(commandBuffer, 0, 2) != 2)
            {
                return false;
            }

            if(device.read(responseBuffer, 0, 1) != 1)
            {
                return false;
            }

            if(responseBuffer[0] != 1)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(IOException e)
        {
            return false;
        }
    }

    // Rotates the byte right by the given number of bits, then XORs it with the key
    private static byte rotateXor(byte source, byte key, byte rotation)
    {
        // Example: source 0x01 with rotation 1 rotates to 0x80, and XOR with 79 (0x4F) gives 0xCF.
        return((byte)(((byte)((source & 0xff) << (8 - rotation) | ((source & 0xff) >> rotation)) ^ key)));
    }
}
