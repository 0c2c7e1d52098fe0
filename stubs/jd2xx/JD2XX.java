package jd2xx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for the FTDI D2XX converter driver and the meter behind it, for running without the
 * hardware. It has only the members ConverterLink calls and answers them as the meter would,
 * from a memory image: the file named by the system property jd2xx.image (up to 256 KB, a
 * missing tail reads as zero). Without that file no converter is found. jd2xx.status (default
 * 0x0110) and jd2xx.firmware (default 0x0103) give the words the synchronize reply carries.
 * Every transfer takes the time its bytes need at the baud rate set, 10 bits a byte.
 */
public class JD2XX
{
    /**
     * The meter outlives each connection: its memory (with the parameters block the host
     * writes) stays until the image file named changes, its clock and firmware words for the run.
     */
    private static byte memory[];
    private static String memoryKey;
    private static long clockOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    private static int snapshot = 0;
    private static final Map<Integer, Integer> firmware = new TreeMap<Integer, Integer>();

    /**
     * Block 14 of segment 0 holds the monitoring parameters; bytes 12-13 are the measurement
     * state, 28-29 the checksum.
     */
    private static final int PARAMETERS = 14 * 128;

    private boolean opened = false;
    private int status;
    private int firmwareVersion;
    private int baudRate = 9600;
    private int readTimeout = 0;
    private long lineFree = 0;
    private byte reply[] = new byte[0];
    private int replyPos = 0;
    private boolean live = false;
    private long nextFrame = 0;

    public JD2XX()
    {
    }

    /**
     * The firmware words uploaded so far, by program address (two addresses a word).
     */
    public static Map<Integer, Integer> firmwareMemory()
    {
        return firmware;
    }

    /**
     * The meter memory as the stand-in holds it now (null before the first open).
     */
    public static byte[] meterMemory()
    {
        return memory;
    }

    /**
     * The meter clock in seconds, local time counted as UTC as the program sets it.
     */
    public static long deviceClock()
    {
        return (System.currentTimeMillis() + clockOffset) / 1000;
    }

    /**
     * The description is ignored in this stub, which opens the image jd2xx.image names; the real
     * openByDescription opens the device with that description.
     */
    public void openByDescription(String description) throws IOException
    {
        String name = System.getProperty("jd2xx.image");
        File file = (name == null) ? null : new File(name);

        if(file == null || !file.isFile())
        {
            throw new IOException("device not found");
        }

        status = Integer.decode(System.getProperty("jd2xx.status", "0x0110"));
        firmwareVersion = Integer.decode(System.getProperty("jd2xx.firmware", "0x0103"));

        String key = file.getCanonicalPath() + " " + file.lastModified() + " " + file.length();

        synchronized(JD2XX.class)
        {
            if(!key.equals(memoryKey))
            {
                byte image[] = new byte[256 * 1024];
                FileInputStream in = new FileInputStream(file);

                try
                {
                    int n, off = 0;
                    while(off < image.length && (n = in.read(image, off, image.length - off)) > 0)
                    {
                        off += n;
                    }
                }
                finally
                {
                    in.close();
                }

                memory = image;
                memoryKey = key;
                snapshot = 0;
            }
        }

        opened = true;
        resetDevice();
    }

    public void resetDevice() throws IOException
    {
        check();
        reply = new byte[0];
        replyPos = 0;
        live = false;
    }

    public void setBaudRate(int baudRate) throws IOException
    {
        check();
        this.baudRate = baudRate;
    }

    /**
     * The write timeout is ignored in this stub; the real setTimeouts sets both the read and the
     * write timeout.
     */
    public void setTimeouts(int readTimeout, int writeTimeout) throws IOException
    {
        check();
        this.readTimeout = readTimeout;
    }

    public void close() throws IOException
    {
        check();
        opened = false;
        live = false;
    }

    /**
     * A single byte written this way is the synchronize request.
     */
    public int write(int b) throws IOException
    {
        check();
        pass(1);

        if((b & 0xff) == 0x55)
        {
            byte r[] = { 0x55, 0x00, (byte) status, (byte) (status >> 8), (byte) firmwareVersion, (byte) (firmwareVersion >> 8), 0, 0 };
            putSum(r, 0, 6);
            answer(r);
        }

        return 1;
    }

    /**
     * Each write carries one whole command; a lone byte is the host's acknowledge of a packet
     * and is dropped.
     */
    public int write(byte b[], int off, int len) throws IOException
    {
        check();
        pass(len);

        byte c[] = new byte[len];
        System.arraycopy(b, off, c, 0, len);

        if(len < 2)
        {
            return len;
        }

        int cmd = c[1] & 0xff;

        if(c[0] == 0x55 && len >= 4 && sum(c, 0, len - 2) == word(c, len - 2))
        {
            if(cmd == 0x00)
            {
                // Ping: live frames from now on, the first at once.
                if(!live)
                {
                    nextFrame = System.currentTimeMillis();
                }
                live = true;
                answer(new byte[0]);
                return len;
            }
            else if((cmd & 0xf0) == 0xf0)
            {
                answer(segment(cmd, c[2]));
                return len;
            }
            else if(cmd == 0x11 && len == 132)
            {
                System.arraycopy(c, 2, memory, PARAMETERS, 128);
            }
            else if(cmd == 0x40)
            {
                memory[PARAMETERS + 12] = 0;
                memory[PARAMETERS + 13] = 0;
                putSum(memory, PARAMETERS, 28);
            }
            else if(cmd == 0x30 && len == 8)
            {
                clockOffset = 1000L * (word(c, 2) + ((long) word(c, 4) << 16)) - System.currentTimeMillis();
            }
            else if((cmd & 0xf0) != 0x20)
            {
                answer(new byte[0]);
                return len;
            }

            byte r[] = { 0x55, (byte) cmd, 0, 0 };
            putSum(r, 0, 2);
            answer(r);
        }
        else if(c[0] == 0x07 && cmd == 0xf8)
        {
            // Device id 707, little-endian in 8 bytes.
            answer(new byte[] { (byte) 0xc3, 0x02, 0, 0, 0, 0, 0, 0 });
        }
        else if(c[0] == 0x05 && cmd == 0xfa && len == 101)
        {
            int address = address(c, 79, 1);

            for(int i = 0; i < 32; i++)
            {
                firmware.put(address + 2 * i, unscramble(c[5 + 3 * i], 202, 2)
                                              | unscramble(c[6 + 3 * i], 202, 2) << 8
                                              | unscramble(c[7 + 3 * i], 202, 2) << 16);
            }

            answer(new byte[] { 1 });
        }
        else if(c[0] == 0x03 && cmd == 0xfc && len == 5)
        {
            int address = address(c, 85, 2);
            byte r[] = new byte[96];

            // High byte first, each byte rotated right by 3 and XORed with 172.
            for(int i = 0; i < 96; i++)
            {
                Integer w = firmware.get(address + 2 * (i / 3));
                int v = ((w == null) ? 0xffffff : w) >> (16 - 8 * (i % 3)) & 0xff;
                r[i] = (byte) (((v >> 3) | (v << 5)) ^ 172);
            }

            answer(r);
        }
        else if(c[0] == 0x09 && cmd == 0xf6)
        {
            answer(new byte[] { 1 });
        }

        return len;
    }

    /**
     * Returns what the meter has sent, waiting up to the read timeout for the rest; while live,
     * a frame falls due once a second.
     */
    public int read(byte b[], int off, int len) throws IOException
    {
        check();

        if(reply.length - replyPos < len)
        {
            long wait = (live ? nextFrame - System.currentTimeMillis() : Long.MAX_VALUE);

            if(live && wait <= readTimeout)
            {
                sleep(wait);
                nextFrame = System.currentTimeMillis() + 1000;
                answer(frame());
            }
            else
            {
                sleep(readTimeout);
            }
        }

        int n = Math.min(len, reply.length - replyPos);

        System.arraycopy(reply, replyPos, b, off, n);
        replyPos += n;
        pass(n);

        return n;
    }

    /**
     * Segment (bits 1-3 of cmd), blocks level (bit 0 of cmd and cmd2) to level + 63, each as a
     * 133-byte packet: 55, cmd, cmd2, 128 data bytes and the checksum of the first 131.
     */
    private static byte[] segment(int cmd, byte cmd2)
    {
        int start = ((cmd >> 1 & 7) << 16) + ((((cmd2 & 0xff) << 1) | (cmd & 1)) << 7);
        byte r[] = new byte[64 * 133];

        for(int k = 0; k < 64; k++)
        {
            r[k * 133] = 0x55;
            r[k * 133 + 1] = (byte) cmd;
            r[k * 133 + 2] = cmd2;

            for(int j = 0; j < 128; j++)
            {
                int at = start + (k << 7) + j;
                r[k * 133 + 3 + j] = (at < memory.length) ? memory[at] : 0;
            }

            putSum(r, k * 133, 131);
        }

        return r;
    }

    /**
     * 55 00, the next snapshot record with the device clock at its bytes 58-61 (its own checksum
     * renewed), then the frame checksum.
     */
    private static byte[] frame()
    {
        int count = Math.min(word(memory, 128), (memory.length - 10240) >> 7);
        int record = (count == 0) ? 0 : snapshot++ % count;
        byte f[] = new byte[132];

        f[0] = 0x55;
        System.arraycopy(memory, 10240 + (record << 7), f, 2, 128);

        long clock = deviceClock();
        for(int i = 0; i < 4; i++)
        {
            f[60 + i] = (byte) (clock >> (8 * i));
        }

        putSum(f, 2, 126);
        putSum(f, 0, 130);

        return f;
    }

    private void answer(byte r[])
    {
        reply = r;
        replyPos = 0;
    }

    private void check() throws IOException
    {
        if(!opened)
        {
            throw new IOException("device not opened");
        }
    }

    /**
     * The time the bytes take on the line.
     */
    private void pass(int bytes)
    {
        long now = System.nanoTime();

        lineFree = Math.max(lineFree, now) + bytes * 10L * 1000000000L / baudRate;

        while((now = System.nanoTime()) < lineFree)
        {
            LockSupport.parkNanos(lineFree - now);
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            if(ms > 0)
            {
                Thread.sleep(ms);
            }
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // Undoes the host's encoding: XOR with the key, then rotate left
    private static int unscramble(byte b, int key, int rotation)
    {
        int v = (b ^ key) & 0xff;
        return ((v << rotation) | (v >> (8 - rotation))) & 0xff;
    }

    private static int address(byte c[], int key, int rotation)
    {
        return unscramble(c[2], key, rotation) | unscramble(c[3], key, rotation) << 8 | unscramble(c[4], key, rotation) << 16;
    }

    private static int word(byte b[], int at)
    {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int sum(byte b[], int off, int len)
    {
        int checksum = 0;

        for(int i = off; i < off + len; i++)
        {
            checksum += (b[i] & 0xff);
        }

        return checksum & 0xffff;
    }

    // Stores the 16-bit sum of len bytes from off right after them, low byte first
    private static void putSum(byte b[], int off, int len)
    {
        int checksum = sum(b, off, len);

        b[off + len] = (byte) checksum;
        b[off + len + 1] = (byte) (checksum >> 8);
    }
}
