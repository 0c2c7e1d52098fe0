/*
 * Polls a measurement device through ConverterLink, decodes each response block into the shared
 * deviceData record and SampleBuffer, and in window mode redraws the readings on an emulated LCD.
 * run is the thread body. In window mode it first prepares the monitor dialog and plays timed
 * startup screens. It then opens the link and loops until stopRequested is set, sending any
 * pending mode command and periodic pings before each read. Each successful read goes through
 * parseSnapshot, then computeValues turns the numbers into text fields that run writes to the LCD.
 * pollCount and tickCount drive blinking and alternating screen parts, and cleanup disposes the
 * window and closes the link when a stop is seen.
 */
package mivivia;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JViewport;

import mldt.OneShot;

/**
 * Runnable whose run holds all device traffic; stop is the only way shown to end the loop from
 * outside, and it works by setting a flag that run checks between steps.
 */
public final class Monitor implements Runnable {

	/**
	 * Indexed directly by deviceData.currentUnit when the main screen is drawn, so a unit code
	 * outside 0 to 6 throws ArrayIndexOutOfBoundsException; every entry is padded to six
	 * characters so a shorter label fully overwrites a longer one.
	 */
	static final String[] unitLabels = {"-/-   ", "V/m   ", "uT    ", "mT    ", "A/m   ", "W/m$  ", "mW/cm$"};
	
	/**
	 * Counts every loop pass, successful read or not; the failed-read branch uses it so that,
	 * during acquisition, idleCount only advances on every fifth pass.
	 */
	private int tickCount = 0;
	
	/**
	 * Successful reads since the last ping, also used modulo 3, 6 and 50 for blinking; it starts
	 * at 50 so the first loop pass pings at once.
	 */
	private int pollCount = 50;
	/**
	 * Failed reads since the last ping; starting at 60 also forces a ping on the first pass, and
	 * reaching 60 again forces the next one.
	 */
	private int idleCount = 60;
	
	/**
	 * Created in window mode before the dialog is shown and repainted by parseSnapshot after each
	 * decoded block.
	 */
	static SpectrumPanel snapshotPanel;
	
	/**
	 * Selects the Swing monitor window path; when false, no LCD is created and link failures stop
	 * UdpDataServer instead of closing a window.
	 */
	public boolean windowMode = false;
	
	/**
	 * Volatile so that a stop called from another thread is seen by the loop in run without
	 * further locking.
	 */
	private volatile boolean stopRequested = false;
	
	/**
	 * Bit 0 of flagAcq as seen on the previous frame; a change from set to a frame with flagAcq 0
	 * is what starts the STOP MONITORING screen and the tone.
	 */
	private boolean acqActive = false;
	/**
	 * Frames left on the STOP MONITORING screen; set to 15 when acquisition ends and decreased
	 * once per frame in window mode.
	 */
	private int toneCountdown;

	/**
	 * Static record filled by parseSnapshot on each successful read and read back by run,
	 * computeValues and the info screens.
	 */
	public static OneShot deviceData = new OneShot();
	/**
	 * Nonzero means a mode command waits to be sent; bits 4 to 7 and bits 0 to 3 go to sendMode as
	 * two bytes, so 0x23 sends 2 and 3, and the field is cleared once the command step succeeds.
	 */
	int pendingCommand = 0;
	
	private float displayTemp;

	/**
	 * Exists only in window mode, which is why every LCD call in run sits behind a windowMode
	 * check.
	 */
	private LcdDisplay lcd;
	
	/**
	 * Reused Date that holds a shifted copy of a device time just before it is formatted for the
	 * LCD.
	 */
	private Date clockTime = new Date();
	
	/**
	 * Readings after computeValues converts them for the current unit and probe family; the text
	 * fields below are built from them.
	 */
	private float isoValue;
	private float avgValue;
	private float maxValue;
	private float alarmValue;
	
	private float xValue;
	private float yValue;
	private float zValue;
	private float sptValue;
	
	/**
	 * Column handed to lcd.writeValue: 2 for the seven-character formats, 8 for the six-digit
	 * integer and clipped forms.
	 */
	private int valueColumn;
	
	/**
	 * Set by computeValues when the main value is clipped at 999999 or any axis exponent flag is
	 * set; run then writes an E marker.
	 */
	private boolean overRange;
	
	/**
	 * Bits 5, 6 and 7 of response byte 47, one per axis; any one of them forces overRange and
	 * prefixes that axis text with E.
	 */
	private boolean xExponent;
	private boolean yExponent;
	private boolean zExponent;

	/**
	 * Bits 2, 3 and 4 of response byte 47; any one blanks the main value and makes run blink
	 * OVER-RANGE.
	 */
	private boolean xOff;
	private boolean yOff;
	private boolean zOff;

	/**
	 * Starts at -1, which no decoded 16-bit probe number can equal, so the first frame counts as a
	 * probe change; parseSnapshot compares against it before run updates it, and that order
	 * matters.
	 */
	private int lastPNProbe = -1;
	
	private String mainText;
	private String maxText;
	private String avgText;
	private String lowerText;
	
	private String xText;
	private String yText;
	private String zText;
	
	
	/**
	 * Runs in three phases: window setup and startup screens, link open, then the poll loop. Each
	 * phase checks stopRequested between its waits, so a stop takes effect within about one 100 ms
	 * pause.
	 */
	public final void run() {
		
		// Starts at 0 and firstFrame suppresses the memory screen, so the infoSnap value already
		// present on the first frame is only recorded, not announced.
		int lastInfoSnap = 0;
		
		boolean firstFrame = true;
		
		if (windowMode) {
			// Waits in 100 ms steps until the graph panel can be drawn on; this wait has no
			// timeout and does not check stopRequested.
			while (MiviViaJFrame.graphPanel.getGraphics() == null) {
				UnitConverter.pause(100);
			}
			if (stopRequested) {
				cleanup();
				return;
			}
			MiviViaJFrame.monitorDialog.pack();
			MiviViaJFrame.monitorDialog.setLocationRelativeTo(MiviViaJFrame.monitorWindow);
			// Keeps the vertical position chosen by setLocationRelativeTo and moves the dialog 365
			// pixels to the right of the monitor window's left edge.
			MiviViaJFrame.monitorDialog.setLocation(
				MiviViaJFrame.monitorWindow.getLocation().x + 365, MiviViaJFrame.monitorDialog.getLocation().y);
			SampleBuffer.reset(-1);
			snapshotPanel = new SpectrumPanel();
			MiviViaJFrame.showIso.setSelected(true);
			MiviViaJFrame.showAvg.setSelected(true);
			MiviViaJFrame.showX.setSelected(false);
			MiviViaJFrame.showY.setSelected(false);
			MiviViaJFrame.showZ.setSelected(false);
			MiviViaJFrame.showTemperature.setSelected(false);
			MiviViaJFrame.showMaxLines.setSelected(false);
			MiviViaJFrame.showMinLines.setSelected(false);
			// Simple scroll mode repaints the whole viewport on every scroll instead of blitting.
			MiviViaJFrame.snapshotScroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
			MiviViaJFrame.snapshotScroll.setViewportView(snapshotPanel);
			MiviViaJFrame.monitorDialog.setVisible(true);
			lcd = new LcdDisplay();
			// startup screens; a stop request leaves this block and ends the monitor below
			startup: {
				// About 300 ms in 100 ms steps, checking for a stop after each step; a break
				// leaves the labelled block and the check after it returns.
				int attempts = 0;
				while (attempts < 3) {
					UnitConverter.pause(100);
					if (stopRequested) {
						cleanup();
						break startup;
					}
					attempts += 1;
				}
				lcd.setBacklight(true);
				lcd.clear();
				// About 700 ms of the blank screen before the station identity screen.
				int index = 0;
				while (index < 7) {
					UnitConverter.pause(100);
					if (stopRequested) {
						cleanup();
						break startup;
					}
					index += 1;
				}
				// Subtracting the default zone offset makes the local-time formatter print the
				// stored value's UTC wall time; with an offset of +1 h, an instant of 12:00 UTC
				// becomes 11:00 UTC and prints as 12:00.
				clockTime.setTime(
					MeasureStats.productionDate.getTime()
					-
					TimeZone.getDefault().getOffset(MeasureStats.productionDate.getTime())
				);
				lcd.clearScreen();
				lcd.writeText("P/N:    SM40G", 4, 10);
				// The top two bits of MeasureStats.serialNumber choose the 058 or 059 prefix, and the
				// low 14 bits give the number. For example, 0x4012 prints "S/N:    0590018".
				if ((MeasureStats.serialNumber & 0xC000) == 0) {
					lcd.writeText(String.format("S/N:    058%04d", MeasureStats.serialNumber & 0x3FFF), 5, 10);
				} else {
					lcd.writeText(String.format("S/N:    059%04d", MeasureStats.serialNumber & 0x3FFF), 5, 10);
				}
		    	lcd.writeText(
		    		"Prd:    " + MiviViaJFrame.dateFormat.format(clockTime).replace('-', '/'), 6, 10
		    	);
		    	// firmwareVersion packs major.minor into two bytes, so 0x0103 prints "FW:     v1.3".
		    	lcd.writeText("FW:     v" + (MeasureStats.firmwareVersion >> 8 & 0xFF) + "." + (MeasureStats.firmwareVersion & 0xFF), 7, 10);
				lcd.clear();
				index = 0;
				// Holds the identity screen for about 2.6 s.
				while (index < 26) {
					UnitConverter.pause(100);
					if (stopRequested) {
						cleanup();
						break startup;
					}		
					index += 1;
				}
				lcd.setBacklight(true);
				lcd.clear();
				lcd.clearScreen();
				// The same /432 capacity is shown again when showMemoryInfo reports stored
				// snapshots.
				lcd.writeText("Snaps:  " + MeasureStats.snapshotCount + "/432", 4, 10);
				int totalSeconds;
				// With monitoringCount 0 and sampleTime 1, totalSeconds is 21504 and prints as 05:58:24.
				// With monitoringCount 8 or more it prints 00:00:00.
				if (MeasureStats.monitoringCount == 0) {
					totalSeconds = (21504 * MeasureStats.sampleTime);
				} else if (MeasureStats.monitoringCount < 8) {
					// For example, monitoringCount 3, sampleLimit 1035 and sampleTime 2 give 14 *
					// 500 * 2 = 14000 s, printed as 03:53:20.
					totalSeconds = (
						14 * (1535 - MeasureStats.sampleLimit) * MeasureStats.sampleTime
					);
				} else {
					totalSeconds = 0;
				}
				// Hours are not wrapped at 24, so a total of 100 hours or more prints with three
				// hour digits.
				lcd.writeText(
					"Monit:  " +
					String.format("%02d", totalSeconds / 3600) +
					":" +
					String.format("%02d", totalSeconds % 3600 / 60) +
					":" +
					String.format("%02d", totalSeconds % 60),
					5, 10
				);
				lcd.writeText("Tsamp:  " + MeasureStats.sampleTime + "s", 6, 10);
				lcd.writeText("Tavg:   " + MeasureStats.averageTime + "s", 7, 10);
				lcd.clear();
				// Two beeps with argument 110 separated by ten 10 ms waits, then a 730 beep
				// followed by about one second before the link is opened.
				BeepPlayer.beep(110);
				if (stopRequested) {
					cleanup();
					break startup;
				}
				index = 0;
				while (index < 10) {
					UnitConverter.pause(10);
					if (stopRequested) {
						cleanup();
						break startup;		
					}
					index += 1;
				}
				BeepPlayer.beep(110);
				if (stopRequested) {
					cleanup();
					break startup;
				}
				index = 0;
				while (index < 10) {
					UnitConverter.pause(10);
					if (stopRequested) {
						cleanup();
						break startup;		
					}
					index += 1;
				}
				BeepPlayer.beep(730);
				index = 0;
				while (index < 10) {
					UnitConverter.pause(100);
					if (stopRequested) {
						cleanup();
						break startup;		
					}
					index += 1;
				}
			}
			// Every break out of the startup block lands here; cleanup has already run inside the
			// block and runs again here before the return.
			if (stopRequested) {
				cleanup();
				return;
			}
		}
		// If no interface opens, the error is reported against whichever window is active; outside
		// window mode the UDP server flag is cleared and sendPing is called before cleanup.
		if (!ConverterLink.open()) {
			JOptionPane.showMessageDialog(
				windowMode ? MiviViaJFrame.monitorWindow : MiviViaJFrame.instance,
				"No Optical/USB Interface Found!",
				"Error",
				JOptionPane.ERROR_MESSAGE
			);
			if (! windowMode) {
				UdpDataServer.running = false;
				UdpDataServer.sendPing();
			}
			cleanup();
			return;
		}
		if (windowMode) {
			// The backlight stays off until the first decoded frame sets it from
			// deviceData.backLightStat.
			lcd.setBacklight(false);
			lcd.clear();
		}
		while (! stopRequested) {
			// Link maintenance runs after 50 successful reads, after 60 counted failed reads, or
			// whenever a command is waiting; both counters are reset together, so whichever limit
			// comes first triggers it.
			if ((pollCount == 50) || (idleCount == 60) || (pendingCommand != 0)) {
				if (pendingCommand != 0) {
					// Short-circuit order: synchronize and send the command, and only if that
					// fails, try synchronize and ping up to twice. A successful ping alone still
					// counts as success, so pendingCommand is cleared even when sendMode failed.
					if (
						(
							ConverterLink.synchronize(true) &&
							ConverterLink.sendMode(
								(byte)(pendingCommand >> 4 & 0xF),
								(byte)(pendingCommand & 0xF)
							)
						) ||
						(
							ConverterLink.synchronize(true) &&
							ConverterLink.sendPing()
						) ||
						(
							ConverterLink.synchronize(true) &&
							ConverterLink.sendPing()
						)
					) {
						if (windowMode) {
							MiviViaJFrame.progressDialog.dispose();
							lcd.clear();
						}
						pendingCommand = 0;
					} else {
						// This error path closes the link and disposes the windows directly and
						// returns without calling cleanup.
						ConverterLink.close();
						JOptionPane.showMessageDialog(
							windowMode ? MiviViaJFrame.monitorWindow : MiviViaJFrame.instance,
							"Communication Error!",
							"Error",
							JOptionPane.ERROR_MESSAGE
						);
						if (windowMode) {
							MiviViaJFrame.progressDialog.dispose();
							MiviViaJFrame.monitorWindow.dispose();
						} else {
							UdpDataServer.running = false;
							UdpDataServer.sendPing();
						}
						return;
					}
				}
				// Both counters restart here, and a ping follows even right after a command was
				// sent.
				pollCount = 0;
				idleCount = 0;
				// Up to two synchronize-and-ping attempts; the empty body means success simply
				// continues the loop, and only a double failure reaches the error path.
				if (
					(
						ConverterLink.synchronize(true) &&
						ConverterLink.sendPing()
					) ||
					(
						ConverterLink.synchronize(true) &&
						ConverterLink.sendPing()
					)
				) {}
				else {
					ConverterLink.close();
					JOptionPane.showMessageDialog(
						windowMode ? MiviViaJFrame.monitorWindow : MiviViaJFrame.instance,
						"Communication Error!",
						"Error",
						JOptionPane.ERROR_MESSAGE
					);
					if (windowMode) {
						MiviViaJFrame.progressDialog.dispose();
						MiviViaJFrame.monitorWindow.dispose();
					} else {
						UdpDataServer.running = false;
						UdpDataServer.sendPing();
					}
					return;
				}
			}
			// Checked again before the read so a stop requested during the ping is not delayed by
			// a further block read.
			if (stopRequested) {
				cleanup();
				return;
			}
			// A true result means responseBuffer holds a new block; parseSnapshot must run before
			// any display code because that code reads only deviceData and the Monitor fields it
			// sets.
			if (ConverterLink.readBlock()) {
				pollCount += 1;
				parseSnapshot();
				if (windowMode) {
					// showProbeInfo blocks this thread for about 0.4 s with no probe or 2.6 s with
					// one, so no reads happen while a probe screen is shown.
					if (lastPNProbe != deviceData.pNProbe) {
						lastPNProbe = deviceData.pNProbe;
						showProbeInfo();
					}
					if (lastInfoSnap != deviceData.infoSnap) {
						lastInfoSnap = deviceData.infoSnap;
						// On the first frame the new infoSnap is only stored; afterwards each
						// change brings up the memory screen, which blocks for about one second.
						if (! firstFrame) {
							showMemoryInfo();
						}
					}
					lcd.setBacklight(deviceData.backLightStat);
					// Screens are chosen in priority order: STOP MONITORING while acquisition has
					// just ended or the countdown runs, then the wait-for-key screen when flagAcq
					// bits 0 and 1 are set, then the countdown screen when bits 0 and 2 are set,
					// and otherwise the readings.
					if ((acqActive && (deviceData.flagAcq == 0)) || (toneCountdown > 0)) {
						if (acqActive && (deviceData.flagAcq == 0)) {
							toneCountdown = 15;
							if (! BeepPlayer.playing) {
								new Thread(new BeepPlayer(), "tone").start();
							}
						}
						lcd.writeText("         STOP", 3, 0);
						lcd.writeText("      MONITORING", 4, 0);
					} else if ((deviceData.flagAcq & 0x0003) == 0x0003) {
						lcd.writeText("PRESS A KEY", 2, 30);
						lcd.writeText("  TO STOP", 3, 30);
						// The monitoring number is the low nibble of shiftFlag plus one, and the
						// figure below it is the high byte of flagAcq; flagAcq 0x0503 with
						// shiftFlag 0x0002 shows MONITORING 3 and " 5".
						lcd.writeText(
							String.format(" MONITORING %d", (deviceData.shiftFlag & 0xF) + 1),
							4,
							18
						);
						lcd.writeText(String.format("%2d", deviceData.flagAcq >> 8 & 0xFF), 5, 54);
					} else if ((deviceData.flagAcq & 0x0005) == 0x0005) {
						lcd.writeText(String.format("    MONITORING %d", (deviceData.shiftFlag & 0x0F) + 1), 1, 3);
						lcd.writeText("      COUNTDOWN", 2, 0);
						lcd.writeText(String.format("        %3d", deviceData.flagAcq >> 8 & 0xFF), 3, 3);
					} else {
						// Fills mainText and the side texts that the rest of this branch writes;
						// it must run before writeValue and the side column writes.
						computeValues();
						lcd.writeText("ISO", 0, 0);
						lcd.writeText(unitLabels[deviceData.currentUnit], 0, 22);
						// With all axes on, only an E marker shows, and only when overRange is
						// set. With any axis off, OVER-RANGE blinks: blank when pollCount modulo 6
						// is 0 or 1, shown for the other four frames.
						if (deviceData.pNProbe != 0) {
							if (! (xOff || yOff || zOff)) {
								if (overRange) {
									lcd.writeText("E", 3, 0);	
								}
							} else if ((pollCount % 6) < 2) {
								lcd.writeText("          ", 2, 40);
							} else {
								lcd.writeText("OVER-RANGE", 2, 40);
							}
						}
						lcd.writeValue(mainText, valueColumn);
						// Written after the main value so that NO PROBE shows on two of every six
						// frames.
						if ((deviceData.pNProbe == 0) && (pollCount % 6) < 2) {
							lcd.writeText("NO PROBE", 2, 42);
						}
						if (! acqActive) {
							// The icon shows for 4 of every 6 frames, and only while the device
							// clock is earlier than MeasureStats.startDate.
							if (MeasureStats.monitoringScheduled && ((pollCount % 6) < 4)) {
								if (deviceData.rtc_Counter.getTime() < MeasureStats.startDate.getTime()) {
									lcd.drawIcon(42, 1, 0);
								}
							}
						} else if ((pollCount % 3) < 2) {
							lcd.drawIcon(77, 1, 0);
						}
						// Bit 15 of the link status selects Fahrenheit. The range tests still use
						// the Celsius reading, so 25.0 shows as "+77.0 'F", and any reading at or
						// beyond +100 or -100 shows dashes.
						if ((ConverterLink.readStatus() & 0x8000) != 0) {
							displayTemp = 1.8f * deviceData.temper + 32;
							if (deviceData.SpatialCnt > 0) {
								lcd.writeText("SPATIAL ", 6, 0);
							} else if ((deviceData.temper > 0) && (deviceData.temper < 100)) {
								// The comma replacement keeps a decimal point on locales that
								// format decimals with a comma; positive values get an explicit
								// plus sign, negative ones carry their own minus.
								lcd.writeText(
									String.format("+%4.1f 'F", displayTemp).replace(',', '.'),
									5,
									0
								);
							} else if (deviceData.temper == 0) {
								lcd.writeText("  0.0 'F", 5, 0);
							} else if ((deviceData.temper < 0) && (deviceData.temper > -100)) {
								lcd.writeText(
									String.format("%5.1f 'F", displayTemp).replace(',', '.'),
									5,
									0
								);
							} else {
								lcd.writeText("---.- 'F", 5, 0);
							}
						} else {
							displayTemp = deviceData.temper;
							if (deviceData.SpatialCnt > 0) {
								lcd.writeText("SPATIAL ", 6, 0);
							} else if ((deviceData.temper > 0) && (deviceData.temper < 100)) {
								lcd.writeText(
									String.format("+%4.1f 'C", displayTemp).replace(',', '.'),
									5,
									0
								);
							} else if (deviceData.temper == 0) {
								lcd.writeText("  0.0 'C", 5, 0);
							} else if ((deviceData.temper < 0) && (deviceData.temper > -100)) {
								lcd.writeText(
									String.format("%5.1f 'C", displayTemp).replace(',', '.'),
									5,
									0
								);
							} else {
								lcd.writeText("---.- 'C", 5, 0);
					   		}
					   	}
						// Rows 6 and 7 on the left show SPATIAL AVERAGE MODE while a spatial count
						// runs; otherwise row 6 shows GPS state and row 7 the device clock.
						if (deviceData.SpatialCnt > 0) {
							lcd.writeText("AVERAGE ", 7, 0);
						} else if (! deviceData.flagGps) {
							lcd.writeText("GPS: Off", 6, 0);
						} else if (deviceData.gpsLocked || ((pollCount % 6) >= 4)) {
							if (! deviceData.gpsLocked) {
								lcd.writeText("GPS:    ", 6, 0);
							} else if (((deviceData.rtc_Counter.getTime() / 1000) % 4) < 2) {
								// Shows the first seven latitude characters followed by the
								// eleventh.
								lcd.writeText(
									deviceData.gpsLAT.substring(0, 7) + deviceData.gpsLAT.charAt(10), 6, 0
								);
							} else {
								// A leading '0' in the longitude is skipped, so the text is either
								// characters 0 to 7 or 1 to 7, plus the twelfth character.
								lcd.writeText(
									deviceData.gpsLONG.substring(
										deviceData.gpsLONG.charAt(0) == '0' ? 1 : 0, 8
									) + deviceData.gpsLONG.charAt(11),
									6,
									0
								);
					   		}
					   	} else {
							lcd.writeText("GPS: On", 6, 0);
					   	}
						// Same UTC wall-time shift as at startup, applied to the device clock.
						clockTime.setTime(
							deviceData.rtc_Counter.getTime()
							-
							TimeZone.getDefault().getOffset(deviceData.rtc_Counter.getTime())
						);
						if (deviceData.SpatialCnt > 0) {
							lcd.writeText("MODE    ", 5, 0);
						} else if ((pollCount % 50) < 36) {
							String timeText = MiviViaJFrame.timeFormat.format(clockTime).replace('.', ':');
							if ((timeText.charAt(1) == '/') && (timeText.length() == 7)) {
								timeText = "0" + timeText;
							}
							lcd.writeText(timeText, 7, 0);
						} else {
							String dateText = MiviViaJFrame.dateFormat.format(clockTime).replace('-', '/');
							// A seven-character text whose second character is '/' gets a leading
							// zero, so 1/23/45 becomes 01/23/45 and keeps the row's width.
							if ((dateText.charAt(1) == '/') && (dateText.length() == 7)) {
								dateText = "0" + dateText;
					   		}
							lcd.writeText(dateText, 7, 0);
					    }
						// Axis texts replace the avg, max and lower texts only in axis mode with
						// no spatial count; in spatial mode computeValues fills avg, max and lower
						// with spatial data instead.
						if (deviceData.modeFlag && (deviceData.SpatialCnt <= 0)) {
							lcd.writeText(xText, 5, 63);
							lcd.writeText(yText, 6, 63);
							lcd.writeText(zText, 7, 63);
						} else {
							lcd.writeText(avgText, 5, 63);
							lcd.writeText(maxText, 6, 63);
							lcd.writeText(lowerText, 7, 63);
					    }
						// The filter icon's second argument is true only for probe numbers 0x4207
						// and 0x4307.
						if ((deviceData.pNProbe == 0x4207) || (deviceData.pNProbe == 0x4307)) {
							lcd.setFilterIcon(deviceData.flagFilter, true);
						} else {
							lcd.setFilterIcon(deviceData.flagFilter, false);
						}
						lcd.setAlarmIcon((deviceData.shiftFlag & 0x8000) != 0);
						// A nonzero battery level is always drawn; level 0 blinks on four of every
						// six frames.
						if ((deviceData.battLevel > 0) || ((pollCount % 6) < 4)) {
							lcd.drawBattery(deviceData.battLevel);
						}
					}
					// Stored after drawing so that the next frame can detect acquisition ending.
					acqActive = (deviceData.flagAcq & 1) == 1;
					if (toneCountdown > 0) {
						toneCountdown -= 1;
					}
					if (deviceData.buzzerStat && (! BeepPlayer.playing)) {
						new Thread(new BeepPlayer(), "tone").start();
					}
					lcd.clear();
					firstFrame = false;
				}
			} else if (((deviceData.flagAcq & 0x0001) == 0) || ((tickCount % 5) == 0)) {
				idleCount += 1;
			}
			if (stopRequested) {
				cleanup();
				return;
			}
			tickCount += 1;
		}
		cleanup();
	}
	
	/**
	 * Only sets the flag; run notices it at its next check, including inside the 100 ms pause
	 * loops of the startup and info screens.
	 */
	public final void stop() {
		stopRequested = true;
	}

	
	/**
	 * Safe to call more than once in sequence in run; it disposes the monitor window only in
	 * window mode and always closes the link.
	 */
	private void cleanup() {
		if (windowMode) {
			MiviViaJFrame.monitorWindow.dispose();
		}
		ConverterLink.close();
	}

	
	/**
	 * Decodes one block from ConverterLink.responseBuffer. Every multi-byte field is
	 * little-endian, so the lowest index is the least significant byte; bytes 2 to 5 of 00 00 80
	 * 3F assemble to 0x3F800000, which is 1.0f.
	 */
	private void parseSnapshot() {
		deviceData.ex = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[5] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[4] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[3] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[2] & 0xFF)
		);
		deviceData.ey = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[9] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[8] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[7] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[6] & 0xFF)
		);
		deviceData.ez = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[13] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[12] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[11] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[10] & 0xFF)
		);
		// The isotropic value is computed here, not read: the Euclidean norm of the three axes, so
		// 3, 4 and 0 give 5.
		deviceData.eiso = (float)Math.sqrt(
			deviceData.ex * deviceData.ex + deviceData.ey * deviceData.ey + deviceData.ez * deviceData.ez
		);
		deviceData.eavg = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[17] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[16] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[15] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[14] & 0xFF)
		);
		deviceData.emax = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[21] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[20] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[19] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[18] & 0xFF)
		);
		deviceData.temper = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[25] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[24] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[23] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[22] & 0xFF)
		);
		// Rounds to one decimal place. 23.46 becomes 23.5 and -1.26 becomes -1.3.
		deviceData.temper = Math.round(10 * deviceData.temper) / 10.f;
		deviceData.vbatt = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[29] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[28] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[27] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[26] & 0xFF)
		);
		// Two-byte fields are assembled as unsigned values from 0 to 65535, so SpatialCnt and the
		// probe numbers are never negative.
		deviceData.shiftFlag = ((ConverterLink.responseBuffer[31] & 0xFF) << 8) | (ConverterLink.responseBuffer[30] & 0xFF);
		deviceData.modeFlag = (((ConverterLink.responseBuffer[33] & 0xFF) << 8) | (ConverterLink.responseBuffer[32] & 0xFF)) != 0;
		deviceData.Espt = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[37] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[36] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[35] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[34] & 0xFF)
		);
		deviceData.SpatialCnt = ((ConverterLink.responseBuffer[39] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[38] & 0xFF);
		deviceData.infoSnap = ((ConverterLink.responseBuffer[41] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[40] & 0xFF);
		deviceData.alarmThresh = Float.intBitsToFloat(
			((ConverterLink.responseBuffer[45] & 0xFF) << 24) |
			((ConverterLink.responseBuffer[44] & 0xFF) << 16) |
			((ConverterLink.responseBuffer[43] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[42] & 0xFF)
		);
		// Unlike the other flags, the alarm flag is a single byte.
		deviceData.alarmFlag = (ConverterLink.responseBuffer[46] & 0xFF) != 0;
		// The axis exponent and axis-off bits go into Monitor's own fields, not into deviceData.
		xExponent = (ConverterLink.responseBuffer[47] & 0x20) != 0;
		yExponent = (ConverterLink.responseBuffer[47] & 0x40) != 0;
		zExponent = (ConverterLink.responseBuffer[47] & 0x80) != 0;
		xOff = (ConverterLink.responseBuffer[47] & 0x04) != 0;
		yOff = (ConverterLink.responseBuffer[47] & 0x08) != 0;
		zOff = (ConverterLink.responseBuffer[47] & 0x10) != 0;
		deviceData.backLightStat = (
			((ConverterLink.responseBuffer[49] & 0xFF) << 8) | (ConverterLink.responseBuffer[48] & 0xFF)
		) != 0;
		deviceData.buzzerStat = (
			((ConverterLink.responseBuffer[51] & 0xFF) << 8) | (ConverterLink.responseBuffer[50] & 0xFF)
		) != 0;
		deviceData.tavg = ((ConverterLink.responseBuffer[53] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[52] & 0xFF);
		deviceData.avgGood = (
			((ConverterLink.responseBuffer[55] & 0xFF) << 8) | (ConverterLink.responseBuffer[54] & 0xFF)
		) != 0;
		// The four bytes give seconds; multiplying by 1000L promotes the math to long, since
		// 1,700,000,000 s in milliseconds would overflow an int.
		deviceData.dateMax.setTime(
			1000L
			*
			(
				((ConverterLink.responseBuffer[59] & 0xFF) << 24) |
				((ConverterLink.responseBuffer[58] & 0xFF) << 16) |
				((ConverterLink.responseBuffer[57] & 0xFF) << 8) |
				(ConverterLink.responseBuffer[56] & 0xFF)
			)
		);
		deviceData.rtc_Counter.setTime(
			1000L
			*
			(
				((ConverterLink.responseBuffer[63] & 0xFF) << 24) |
				((ConverterLink.responseBuffer[62] & 0xFF) << 16) |
				((ConverterLink.responseBuffer[61] & 0xFF) << 8) |
				(ConverterLink.responseBuffer[60] & 0xFF)
			)
		);
		deviceData.pNProbe = ((ConverterLink.responseBuffer[65] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[64] & 0xFF);
		deviceData.sNProbe = ((ConverterLink.responseBuffer[67] & 0xFF) << 8) |
			(ConverterLink.responseBuffer[66] & 0xFF);
		deviceData.prodDateProbe.setTime(
			1000L
			*
			(
				((ConverterLink.responseBuffer[71] & 0xFF) << 24) |
				((ConverterLink.responseBuffer[70] & 0xFF) << 16) |
				((ConverterLink.responseBuffer[69] & 0xFF) << 8) |
				(ConverterLink.responseBuffer[68] & 0xFF)
			)
		);
		deviceData.testDateProbe.setTime(
			1000L
			*
			(
				((ConverterLink.responseBuffer[75] & 0xFF) << 24) |
				((ConverterLink.responseBuffer[74] & 0xFF) << 16) |
				((ConverterLink.responseBuffer[73] & 0xFF) << 8) |
				(ConverterLink.responseBuffer[72] & 0xFF)
			)
		);
		deviceData.flagFilter = (
			((ConverterLink.responseBuffer[77] & 0xFF) << 8) | (ConverterLink.responseBuffer[76] & 0xFF)
		) != 0;
		deviceData.flagGps = (
			((ConverterLink.responseBuffer[79] & 0xFF) << 8) | (ConverterLink.responseBuffer[78] & 0xFF)
		) != 0;
		deviceData.gpsLocked = (
			((ConverterLink.responseBuffer[81] & 0xFF) << 8) | (ConverterLink.responseBuffer[80] & 0xFF)
		) != 0;
		// Fixed-width text fields at offsets 82, 94, 106 and 112 with lengths 11, 12, 6 and 6;
		// copying stops at the first zero byte, and the rest of the array stays zero before the
		// whole array becomes the String.
		byte[] nmeaBuffer = new byte[11];
		int i = 0;
		while (i < nmeaBuffer.length) {
			if (ConverterLink.responseBuffer[i+82] == 0) {break;}
			nmeaBuffer[i] = ConverterLink.responseBuffer[i+82];
			i += 1;
		}
		deviceData.gpsLAT = new String(nmeaBuffer);
		nmeaBuffer = new byte[12];
		i = 0;
		while (i < nmeaBuffer.length) {
			if (ConverterLink.responseBuffer[i+94] == 0) {break;}
			nmeaBuffer[i] = ConverterLink.responseBuffer[i+94];
			i += 1;
		}
		deviceData.gpsLONG = new String(nmeaBuffer);
		nmeaBuffer = new byte[6];
		i = 0;
		while (i < nmeaBuffer.length) {
			if (ConverterLink.responseBuffer[i+106] == 0) {break;}
			nmeaBuffer[i] = ConverterLink.responseBuffer[i+106];
			i += 1;
		}
		deviceData.gpsDATE = new String(nmeaBuffer);
		nmeaBuffer = new byte[6];
		i = 0;
		while (i < nmeaBuffer.length) {
			if (ConverterLink.responseBuffer[i+112] == 0) {break;}
			nmeaBuffer[i] = ConverterLink.responseBuffer[i+112];
			i += 1;
		}
		deviceData.gpsTIME = new String(nmeaBuffer);
		// The gpsDate seconds sit at bytes 118 to 121, just after the last text field.
		deviceData.gpsDate.setTime(
			1000L
			*
			(
				((ConverterLink.responseBuffer[121] & 0xFF) << 24) |
				((ConverterLink.responseBuffer[120] & 0xFF) << 16) |
				((ConverterLink.responseBuffer[119] & 0xFF) << 8) |
				(ConverterLink.responseBuffer[118] & 0xFF)
			)
		);
		deviceData.currentUnit = ((ConverterLink.responseBuffer[123] & 0xFF) << 8) | (ConverterLink.responseBuffer[122] & 0xFF);
		deviceData.flagAcq = ((ConverterLink.responseBuffer[125] & 0xFF) << 8) | (ConverterLink.responseBuffer[124] & 0xFF);
		deviceData.battLevel = ((ConverterLink.responseBuffer[127] & 0xFF) << 8) | (ConverterLink.responseBuffer[126] & 0xFF);
	    // A change to a nonzero probe resets SampleBuffer for that probe and stores no sample this
	    // frame. No probe stores a sample with zero readings and -1 in the average slot, and a
	    // present probe stores its readings with -1 whenever avgGood is false.
	    if ((lastPNProbe != deviceData.pNProbe) && (deviceData.pNProbe != 0)) {
			SampleBuffer.reset(deviceData.pNProbe);
        } else if (deviceData.pNProbe == 0) {
			SampleBuffer.add(
				deviceData.rtc_Counter,
				0,
				-1,
				0,
				0,
				0,
				deviceData.temper,
				deviceData.currentUnit
			);
        } else {
			SampleBuffer.add(
				deviceData.rtc_Counter,
				deviceData.eiso,
				deviceData.avgGood ? deviceData.eavg : -1,
				deviceData.ex,
				deviceData.ey,
				deviceData.ez,
				deviceData.temper,
				deviceData.currentUnit
			);
        }
		if (windowMode) {
			snapshotPanel.repaint();
		}
	}
	
	
	/**
	 * Converts the raw readings by probe family, taken from the top bits of pNProbe, and by
	 * currentUnit. It then formats the main value and either the avg, max and lower texts or the
	 * axis texts. For example, a family 0x8 probe in unit 5 with eiso 10 gives 100 / 377, about
	 * 0.26525, shown as "0.26525".
	 */
	private void computeValues() {
		// Family 0xA is tested first because its top bit is also set and would otherwise fall into
		// the next branch.
		if ((deviceData.pNProbe & 0xF000) == 0xA000) {
			if (deviceData.currentUnit == 1) {
				isoValue = deviceData.eiso * 377.f;
				avgValue = deviceData.eavg * 377.f;
				maxValue = deviceData.emax * 377.f;
				alarmValue = deviceData.alarmThresh * 377.f;
				xValue = deviceData.ex * 377.f;
				yValue = deviceData.ey * 377.f;
				zValue = deviceData.ez * 377.f;
				sptValue = deviceData.Espt * 377.f;
			} else if (deviceData.currentUnit == 6) {
				isoValue = deviceData.eiso * deviceData.eiso * 37.7f;
				avgValue = deviceData.eavg * deviceData.eavg * 37.7f;
				maxValue = deviceData.emax * deviceData.emax * 37.7f;
				alarmValue = deviceData.alarmThresh * deviceData.alarmThresh * 37.7f;
				xValue = deviceData.ex * deviceData.ex * 37.7f;
				yValue = deviceData.ey * deviceData.ey * 37.7f;
				zValue = deviceData.ez * deviceData.ez * 37.7f;
				sptValue = deviceData.Espt * deviceData.Espt * 37.7f;
			} else if (deviceData.currentUnit == 5) {
				isoValue = deviceData.eiso * deviceData.eiso * 377.f;
				avgValue = deviceData.eavg * deviceData.eavg * 377.f;
				maxValue = deviceData.emax * deviceData.emax * 377.f;
				alarmValue = deviceData.alarmThresh *deviceData.alarmThresh * 377.f;
				xValue = deviceData.ex * deviceData.ex * 377.f;
				yValue = deviceData.ey * deviceData.ey * 377.f;
				zValue = deviceData.ez * deviceData.ez * 377.f;
				sptValue = deviceData.Espt * deviceData.Espt * 377.f;
			} else {
				isoValue = deviceData.eiso;
				avgValue = deviceData.eavg;
				maxValue = deviceData.emax;
				alarmValue = deviceData.alarmThresh;
				xValue = deviceData.ex;
				yValue = deviceData.ey;
				zValue = deviceData.ez;
				sptValue = deviceData.Espt;
			}
		} else if ((deviceData.pNProbe & 0x8000) != 0) {
			if (deviceData.currentUnit == 4) {
				isoValue = deviceData.eiso / 377.f;
				avgValue = deviceData.eavg / 377.f;
				maxValue = deviceData.emax / 377.f;
				alarmValue = deviceData.alarmThresh / 377.f;
				xValue = deviceData.ex / 377.f;
				yValue = deviceData.ey / 377.f;
				zValue = deviceData.ez / 377.f;
				sptValue = deviceData.Espt / 377.f;
			} else if (deviceData.currentUnit == 6) {
				isoValue = deviceData.eiso * deviceData.eiso / 3770.f;
				avgValue = deviceData.eavg * deviceData.eavg / 3770.f;
				maxValue = deviceData.emax * deviceData.emax / 3770.f;
				alarmValue = deviceData.alarmThresh * deviceData.alarmThresh / 3770.f;
				xValue = deviceData.ex * deviceData.ex / 3770.f;
				yValue = deviceData.ey * deviceData.ey / 3770.f;
				zValue = deviceData.ez * deviceData.ez / 3770.f;
				sptValue = deviceData.Espt * deviceData.Espt / 3770.f;
			} else if (deviceData.currentUnit == 5) {
				isoValue = deviceData.eiso * deviceData.eiso / 377.f;
				avgValue = deviceData.eavg * deviceData.eavg / 377.f;
				maxValue = deviceData.emax * deviceData.emax / 377.f;
				alarmValue = deviceData.alarmThresh * deviceData.alarmThresh / 377.f;
				xValue = deviceData.ex * deviceData.ex / 377.f;
				yValue = deviceData.ey * deviceData.ey / 377.f;
				zValue = deviceData.ez * deviceData.ez / 377.f;
				sptValue = deviceData.Espt * deviceData.Espt / 377.f;
			} else {
				isoValue = deviceData.eiso;
				avgValue = deviceData.eavg;
				maxValue = deviceData.emax;
				alarmValue = deviceData.alarmThresh;
				xValue = deviceData.ex;
				yValue = deviceData.ey;
				zValue = deviceData.ez;
				sptValue = deviceData.Espt;
			}
		} else if ((deviceData.pNProbe & 0xF000) == 0x6000) {
			if (deviceData.currentUnit == 2) {
				isoValue = deviceData.eiso;
				avgValue = deviceData.eavg;
				maxValue = deviceData.emax;
				alarmValue = deviceData.alarmThresh;
				xValue = deviceData.ex;
				yValue = deviceData.ey;
				zValue = deviceData.ez;
				sptValue = deviceData.Espt;
			} else {
				// In this family every unit except 2 divides the readings by 1.256637.
				isoValue = deviceData.eiso / 1.256637f;
				avgValue = deviceData.eavg / 1.256637f;
				maxValue = deviceData.emax / 1.256637f;
				alarmValue = deviceData.alarmThresh / 1.256637f;
				xValue = deviceData.ex / 1.256637f;
				yValue = deviceData.ey / 1.256637f;
				zValue = deviceData.ez / 1.256637f;
				sptValue = deviceData.Espt / 1.256637f;
			}
		} else if ((deviceData.pNProbe & 0xF000) == 0x5000) {
			if (deviceData.currentUnit == 5) {
				isoValue = deviceData.eiso * deviceData.eiso / 377.f;
				avgValue = deviceData.eavg * deviceData.eavg / 377.f;
				maxValue = deviceData.emax * deviceData.emax / 377.f;
				alarmValue = deviceData.alarmThresh * deviceData.alarmThresh / 377.f;
				xValue = deviceData.ex * deviceData.ex / 377.f;
				yValue = deviceData.ey * deviceData.ey / 377.f;
				zValue = deviceData.ez * deviceData.ez / 377.f;
				sptValue = deviceData.Espt * deviceData.Espt / 377.f;
			} else {
				isoValue = deviceData.eiso;
				avgValue = deviceData.eavg;
				maxValue = deviceData.emax;
				alarmValue = deviceData.alarmThresh;
				xValue = deviceData.ex;
				yValue = deviceData.ey;
				zValue = deviceData.ez;
				sptValue = deviceData.Espt;
			}
		} else {
			isoValue = deviceData.eiso;
			avgValue = deviceData.eavg;
			maxValue = deviceData.emax;
			alarmValue = deviceData.alarmThresh;
			xValue = deviceData.ex;
			yValue = deviceData.ey;
			zValue = deviceData.ez;
			sptValue = deviceData.Espt;
		}
		// The decimals are chosen by magnitude so the text stays seven characters wide. Units 4
		// and above get extra decimals below 1000: 12.3456 prints as "  12.35" in unit 1 and
		// "12.3456" in unit 5.
		if (deviceData.pNProbe != 0) {
			valueColumn = 2;
			overRange = false;
			if (xOff || yOff || zOff) {
				mainText = "       ";
			} else if ((isoValue < 10) && (deviceData.currentUnit >= 4)) {
				mainText = String.format("%7.5f", isoValue).replace(',', '.');
			} else if ((isoValue < 100) && (deviceData.currentUnit >= 4)) {
				mainText = String.format("%7.4f", isoValue).replace(',', '.');
			} else if ((isoValue < 1000) && (deviceData.currentUnit >= 4)) {
				mainText = String.format("%7.3f", isoValue).replace(',', '.');
			} else if (isoValue < 10000) {
				mainText = String.format("%7.2f", isoValue).replace(',', '.');
			} else if (isoValue < 100000) {
				mainText = String.format("%7.1f", isoValue).replace(',', '.');
			} else if (isoValue < 999999.5) {
				mainText = String.format("%6.0f", isoValue).replace(',', '.');
				valueColumn = 8;
			} else {
				mainText = "999999";
				overRange = true;
				valueColumn = 8;
			}
			if (xExponent || yExponent || zExponent) {
				overRange = true;
			}
			// Spatial mode shows the count minus one and the spatial value, then returns early, so
			// the axis texts keep whatever they held before.
			if (deviceData.SpatialCnt > 0) {
				avgText = "AVG:       ";
				maxText = String.format("N:%9d", deviceData.SpatialCnt - 1).replace(',', '.');
				if (sptValue < 10) {
					lowerText = String.format("SPT:%7.5f", sptValue).replace(',', '.');
				} else if (sptValue < 100) {
					lowerText = String.format("SPT:%7.4f", sptValue).replace(',', '.');
				} else if (sptValue < 1000) {
					lowerText = String.format("SPT:%7.3f", sptValue).replace(',', '.');
				} else if (sptValue < 10000) {
					lowerText = String.format("SPT:%7.2f", sptValue).replace(',', '.');
				} else if (sptValue < 100000) {
					lowerText = String.format("SPT:%7.1f", sptValue).replace(',', '.');
				} else if (sptValue < 999999.5) {
					lowerText = String.format("SPT: %6.0f", sptValue).replace(',', '.');
				} else {
					lowerText = "SPT:E999999";
					
				}
				return;
			} else if (! deviceData.modeFlag) {
				// An average that is not yet valid blinks dashes on three of every six frames and
				// is blank on the rest.
				if (! deviceData.avgGood  && (pollCount % 6) < 3) {
					avgText = "AVG:---.---";
				} else if (! deviceData.avgGood) {
					avgText = "AVG:       ";
				} else if (avgValue < 10) {
					avgText = String.format("AVG:%7.5f", avgValue).replace(',', '.');
				} else if (avgValue < 100) {
					avgText = String.format("AVG:%7.4f", avgValue).replace(',', '.');
				} else if (avgValue < 1000) {
					avgText = String.format("AVG:%7.3f", avgValue).replace(',', '.');
				} else if (avgValue < 10000) {
					avgText = String.format("AVG:%7.2f", avgValue).replace(',', '.');
				} else if (avgValue < 100000) {
					avgText = String.format("AVG:%7.1f", avgValue).replace(',', '.');
				} else if (avgValue < 999999.5) {
					avgText = String.format("AVG: %6.0f", avgValue).replace(',', '.');
				} else {
					avgText = "AVG:E999999";
				}
				if (maxValue < 10) {
					maxText = String.format("MAX:%7.5f", maxValue).replace(',', '.');
				} else if (maxValue < 100) {
					maxText = String.format("MAX:%7.4f", maxValue).replace(',', '.');
				} else if (maxValue < 1000) {
					maxText = String.format("MAX:%7.3f", maxValue).replace(',', '.');
				} else if (maxValue < 10000) {
					maxText = String.format("MAX:%7.2f", maxValue).replace(',', '.');
				} else if (maxValue < 100000) {
					maxText = String.format("MAX:%7.1f", maxValue).replace(',', '.');
				} else if (maxValue < 999999.5) {
					maxText = String.format("MAX: %6.0f", maxValue).replace(',', '.');
				} else {
					maxText = "MAX:E999999";
				}
				// The lower line shows the alarm threshold for 36 of every 50 frames and the
				// spatial value for the other 14; the return after it skips the axis texts.
				if ((pollCount % 50) < 36) {
					if (! deviceData.alarmFlag) {
						lowerText = "ALM:    Off";
					} else if (alarmValue < 10) {
						lowerText = String.format("ALM:%7.5f", alarmValue).replace(',', '.');
					} else if (alarmValue < 100) {
						lowerText = String.format("ALM:%7.4f", alarmValue).replace(',', '.');
					} else if (alarmValue < 1000) {
						lowerText = String.format("ALM:%7.3f", alarmValue).replace(',', '.');
					} else if (alarmValue < 10000) {
						lowerText = String.format("ALM:%7.2f", alarmValue).replace(',', '.');
					} else if (alarmValue < 100000) {
						lowerText = String.format("ALM:%7.1f", alarmValue).replace(',', '.');
					} else if (alarmValue < 999999.5) {
						lowerText = String.format("ALM: %6.0f", alarmValue).replace(',', '.');
					} else {
						lowerText = "ALM:E999999";
					}
				} else if (sptValue < 10) {
					lowerText = String.format("SPT:%7.5f", sptValue).replace(',', '.');
				} else if (sptValue < 100) {
					lowerText = String.format("SPT:%7.4f", sptValue).replace(',', '.');
				} else if (sptValue < 1000) {
					lowerText = String.format("SPT:%7.3f", sptValue).replace(',', '.');
				} else if (sptValue < 10000) {
					lowerText = String.format("SPT:%7.2f", sptValue).replace(',', '.');
				} else if (sptValue < 100000) {
					lowerText = String.format("SPT:%7.1f", sptValue).replace(',', '.');
				} else if (sptValue < 999999.5) {
					lowerText = String.format("SPT: %6.0f", sptValue).replace(',', '.');
				} else {
					lowerText = "SPT:E999999";
				}
				return;
			} else if (xOff) {
				xText = "X: E-------";
			} else if (xExponent) {
				if (xValue < 10) {
					xText = String.format("X: E%7.5f", xValue).replace(',', '.');
				} else if (xValue < 100) {
					xText = String.format("X: E%7.4f", xValue).replace(',', '.');
				} else if (xValue < 1000) {
					xText = String.format("X: E%7.3f", xValue).replace(',', '.');
				} else if (xValue < 10000) {
					xText = String.format("X: E%7.2f", xValue).replace(',', '.');
				} else if (xValue < 100000) {
					xText = String.format("X: E%7.1f", xValue).replace(',', '.');
				} else if (xValue < 999999.5) {
					xText = String.format("X:  E%6.0f", xValue).replace(',', '.');
				} else {
					xText = "X:  E999999";
				}
			} else if (xValue < 10) {
				xText = String.format("X:  %7.5f", xValue).replace(',', '.');
			} else if (xValue < 100) {
				xText = String.format("X:  %7.4f", xValue).replace(',', '.');
			} else if (xValue < 1000) {
				xText = String.format("X:  %7.3f", xValue).replace(',', '.');
			} else if (xValue < 10000) {
				xText = String.format("X:  %7.2f", xValue).replace(',', '.');
			} else if (xValue < 100000) {
				xText = String.format("X:  %7.1f", xValue).replace(',', '.');
			} else if (xValue < 999999.5) {
				xText = String.format("X:   %6.0f", xValue).replace(',', '.');
			} else {
				xText = "X:  E999999";
			}
			if (yOff) {
				yText = "Y: E-------";
			} else if (yExponent) {
				if (yValue < 10) {
					yText = String.format("Y: E%7.5f", yValue).replace(',', '.');
				} else if (yValue < 100) {
					yText = String.format("Y: E%7.4f", yValue).replace(',', '.');
				} else if (yValue < 1000) {
					yText = String.format("Y: E%7.3f", yValue).replace(',', '.');
				} else if (yValue < 10000) {
					yText = String.format("Y: E%7.2f", yValue).replace(',', '.');
				} else if (yValue < 100000) {
					yText = String.format("Y: E%7.1f", yValue).replace(',', '.');
				} else if (yValue < 999999.5) {
					yText = String.format("Y:  E%6.0f", yValue).replace(',', '.');
				} else {
					yText = "Y:  E999999";
				}
			} else if (yValue < 10) {
				yText = String.format("Y:  %7.5f", yValue).replace(',', '.');
			} else if (yValue < 100) {
				yText = String.format("Y:  %7.4f", yValue).replace(',', '.');
			} else if (yValue < 1000) {
				yText = String.format("Y:  %7.3f", yValue).replace(',', '.');
			} else if (yValue < 10000) {
				yText = String.format("Y:  %7.2f", yValue).replace(',', '.');
			} else if (yValue < 100000) {
				yText = String.format("Y:  %7.1f", yValue).replace(',', '.');
			} else if (yValue < 999999.5) {
				yText = String.format("Y:   %6.0f", yValue).replace(',', '.');
			} else {
				yText = "Y:  E999999";
			}
			if (zOff) {
				zText = "Z: E-------";
			} else if (zExponent) {
				if (zValue < 10) {
					zText = String.format("Z: E%7.5f", zValue).replace(',', '.');
				} else if (zValue < 100) {
					zText = String.format("Z: E%7.4f", zValue).replace(',', '.');
				} else if (zValue < 1000) {
					zText = String.format("Z: E%7.3f", zValue).replace(',', '.');
				} else if (zValue < 10000) {
					zText = String.format("Z: E%7.2f", zValue).replace(',', '.');
				} else if (zValue < 100000) {
					zText = String.format("Z: E%7.1f", zValue).replace(',', '.');
				} else if (zValue < 999999.5) {
					zText = String.format("Z:  E%6.0f", zValue).replace(',', '.');
				} else {
					zText = "Z:  E999999";
				}
			} else if (zValue < 10) {
				zText = String.format("Z:  %7.5f", zValue).replace(',', '.');
			} else if (zValue < 100) {
				zText = String.format("Z:  %7.4f", zValue).replace(',', '.');
			} else if (zValue < 1000) {
				zText = String.format("Z:  %7.3f", zValue).replace(',', '.');
			} else if (zValue < 10000) {
				zText = String.format("Z:  %7.2f", zValue).replace(',', '.');
			} else if (zValue < 100000) {
				zText = String.format("Z:  %7.1f", zValue).replace(',', '.');
			} else if (zValue < 999999.5) {
				zText = String.format("Z:   %6.0f", zValue).replace(',', '.');
			} else {
				zText = "Z:  E999999";
			}
		} else {
			// Without a probe the main value is blank and whichever side texts the current mode
			// uses show dashes.
			mainText = "       ";
			if (! deviceData.modeFlag) {
				avgText = "AVG:---.---";
				maxText = "MAX:---.---";
				lowerText = "ALM:---.---";
			} else {
				xText = "X:  ---.---";
				yText = "Y:  ---.---";
				zText = "Z:  ---.---";
			}
		}
	}
	

	/**
	 * Blocking probe screen shown by run when the decoded probe number changes. It draws identity
	 * data or NO PROBE, beeps, then pauses while still checking for a stop.
	 */
	private void showProbeInfo() {
		lcd.setBacklight(deviceData.backLightStat);
		lcd.clear();
		clockTime.setTime(
			MeasureStats.startDate.getTime() - TimeZone.getDefault().getOffset(MeasureStats.startDate.getTime())
		);
		if (deviceData.pNProbe == 0) {
			lcd.writeText("NO PROBE", 4, 42);
		} else {
			lcd.writeText("PROBE DATA", 1, 30);
			// The model text is built from bits 4 to 11 of pNProbe in hex plus a letter from the
			// low nibble, so 0x4207 yields "20" and 'H', that is "20H", before padTo3Digits and
			// probeModelName.
			lcd.writeText(
				"P/N: " +
				UnitConverter.probeModelName(
					UnitConverter.padTo3Digits(
						Integer.toHexString(deviceData.pNProbe >> 4 & 0xFF)
						+
						(char)('A' + (deviceData.pNProbe & 0xF)))
				),
				3, 0
			);
			// The prefix follows the station's own serial number bits, but the number is the probe
			// serial plus one, so sNProbe 17 prints "0580018" when those bits are clear.
			if ((MeasureStats.serialNumber & 0xC000) == 0) {
				lcd.writeText(String.format("S/N:  058%04d", (deviceData.sNProbe & 0xFFFF) + 1), 4, 0);
			} else {
				lcd.writeText(String.format("S/N:  059%04d", (deviceData.sNProbe & 0xFFFF) + 1), 4, 0);
			}
			clockTime.setTime(deviceData.prodDateProbe.getTime() - TimeZone.getDefault().getOffset(deviceData.prodDateProbe.getTime()));
	    	lcd.writeText("Prd: " + MiviViaJFrame.dateFormat.format(clockTime).replace('-', '/'), 5, 0);
			clockTime.setTime(deviceData.testDateProbe.getTime() - TimeZone.getDefault().getOffset(deviceData.testDateProbe.getTime()));
	    	lcd.writeText("Cal: " + MiviViaJFrame.dateFormat.format(clockTime).replace('-', '/'), 6, 0);
			lcd.writeText(
				"Typ: " +
				UnitConverter.frequencyRange(
					UnitConverter.padTo3Digits(
						Integer.toHexString(deviceData.pNProbe >> 4 & 0xFF)
						+
						(char)('A' + (deviceData.pNProbe & 0xF))
					)
				).replace('\u00F7', '\u007F'),
				7, 0
			);
		}
		lcd.clear();
		// With no probe the screen stays about 0.4 s after one beep; with a probe it stays about
		// 2.6 s after two short beeps. A stop breaks the wait after cleanup and returns to run,
		// whose next check ends the loop.
		if (deviceData.pNProbe == 0) {
			BeepPlayer.beep(180);
	    	int index = 0;
	    	while (index < 4) {
				UnitConverter.pause(100);
				if (stopRequested) {
					cleanup();
					break;
				}
				index += 1;
			}
		} else {
			BeepPlayer.beep(70);
			UnitConverter.pause(30);
			BeepPlayer.beep(70);
			int index = 0;
			while (index < 26) {
				UnitConverter.pause(100);
				if (stopRequested) {
					cleanup();
					break;
				}
				index += 1;
			}
		}
	}
	

	/**
	 * Blocking screen shown when the stored-snapshot info changes: MEMORY FULL when any of bits 12
	 * to 15 are set, otherwise the count from the low 12 bits, then a beep and about one second of
	 * pause.
	 */
	private void showMemoryInfo() {
		lcd.setBacklight(deviceData.backLightStat);
		lcd.clear();
		if ((deviceData.infoSnap & 0xF000) != 0) {
			lcd.writeText("MEMORY FULL", 3, 30);
		} else {
			lcd.writeText("DATA STORED", 2, 30);
			lcd.writeText("IN MEMORY", 3, 36);
			int snapCount = deviceData.infoSnap & 0xFFF;
			// The column moves left by three for each extra digit so the count stays
			// right-aligned; infoSnap 0x0025 gives 37, written as "37/432" at column 45.
			if (snapCount < 10) {
				lcd.writeText(snapCount + "/432", 4, 48);
			} else if (snapCount < 100) {
				lcd.writeText(snapCount + "/432", 4, 45);
			} else {
				lcd.writeText(snapCount + "/432", 4, 42);
			}
		}
		lcd.clear();
		BeepPlayer.beep(90);
    	int index = 0;
    	while (index < 10) {
			UnitConverter.pause(100);
			if (stopRequested) {
				cleanup();
				break;
			}
			index += 1;
		}
	}
}
