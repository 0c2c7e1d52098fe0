/*
 * Plays a 1480 Hz sine tone on the default audio output by writing signed 8-bit mono samples at
 * 8000 samples per second, one sample per write. beep plays a tone of the given length; if no line
 * is available or the format is rejected, it waits that long instead. run plays one second and
 * holds the static playing flag true meanwhile.
 */
package mivivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class BeepPlayer implements Runnable {
    private static float sampleRate = 8000.0f;
    static boolean playing = false;

    private static void playTone(int millis) throws LineUnavailableException {
	byte[] buffer = new byte[1];
	AudioFormat audioFormat = new AudioFormat(sampleRate, 8, 1, true, false);
	SourceDataLine line = AudioSystem.getSourceDataLine(audioFormat);
	line.open(audioFormat);
	line.start();
	// millis << 3 is millis * 8 samples, which at 8000 samples per second lasts millis
	// milliseconds; 250 gives 2000 samples.
	for (int i = 0; i < millis << 3; i++) {
	    // sampleRate / 1480 is about 5.4 samples per cycle, so each sample advances the phase by
	    // 2π / 5.4.
	    double angle = i / (sampleRate / 1480f) * 2.0 * Math.PI;
	    // Amplitude 110 keeps every sample within the signed byte range of -128 to 127.
	    buffer[0] = (byte) (Math.sin(angle) * 110);
	    line.write(buffer, 0, 1);
	}
	// drain blocks until the queued samples have played, so stop and close do not cut the tone
	// short.
	line.drain();
	line.stop();
	line.close();
    }

    public static void beep(int millis) {
	try {
	    playTone(millis);
	} catch (LineUnavailableException e) {
	    UnitConverter.pause(millis);
	} catch (IllegalArgumentException e) {
	    UnitConverter.pause(millis);
	}
    }

    public final void run() {
	playing = true;
	try {
	    playTone(1000);
	} catch (LineUnavailableException e) {
	    playing = false;
	} catch (IllegalArgumentException e) {
	    playing = false;
	}
	playing = false;
    }
}
