package mldt;

import java.util.Date;

/**
 * One 128-byte snapshot record read from the meter's memory, or one live frame sent while
 * monitoring. The two share one layout, so DeviceReader and Monitor decode into the same fields.
 */
public class OneShot {

    /**
     * The axis and derived values are in the unit given by currentUnit.
     */
    public float ex;                        // x axis value
    public float ey;                        // y axis value
    public float ez;                        // z axis value
    public float eiso;                      // isotropic value, computed from ex, ey and ez
    public float eavg;                      // average value, valid only if avgGood
    public float emax;                      // max value, reached at dateMax
    public float temper;                    // temperature in degrees C
    public float vbatt;                     // battery value
    public float Espt;                      // spatial average value (live frames only)
    public float alarmThresh;               // alarm threshold
    public int shiftFlag;                   // low nibble: monitoring number, bit 15: alarm
    public int SpatialCnt;                  // spatial averaging count (live frames only)
    public int infoSnap;                    // snapshot info word
    public int tavg;                        // averaging time in seconds
    public int pNProbe;                     // probe part number, 0 if no probe
    public int sNProbe;                     // probe serial number
    public int currentUnit;                 // unit chosen on the meter, the values are shown in it
    public int flagAcq;                     // monitoring state, bit 0 set while running
    public int battLevel;                   // battery level
    public boolean modeFlag;                // mode flag
    public boolean alarmFlag;               // alarm on
    public boolean backLightStat;           // backlight on
    public boolean buzzerStat;              // buzzer on
    public boolean avgGood;                 // eavg is valid
    public boolean flagFilter;              // filter on
    public boolean flagGps;                 // GPS present
    public boolean gpsLocked;               // GPS locked
    /**
     * A record with a checksum error still has its fields filled; this flag is the only sign of
     * the error.
     */
    public boolean dataCorrupt;             // checksum error in the record
    /**
     * The decoders only call setTime on the dates, so each one is allocated here; epoch 0 stands
     * for a date not read yet.
     */
    public Date dateMax = new Date(0L);     // time of the max value
    /**
     * Each record gets its own Date objects, so setTime on one record leaves every other record
     * unchanged.
     */
    public Date rtc_Counter = new Date(0L); // device clock of the record
    public Date prodDateProbe = new Date(0L); // probe production date
    public Date testDateProbe = new Date(0L); // probe test date
    public Date gpsDate = new Date(0L);     // device clock when the GPS fix was taken
    /**
     * NMEA text as the meter sends it. Empty rather than null so that a record not decoded yet
     * can still be shown.
     */
    public String gpsLAT = "";              // latitude
    public String gpsLONG = "";             // longitude
    public String gpsDATE = "";             // UTC date of the fix
    public String gpsTIME = "";             // UTC time of the fix
}
