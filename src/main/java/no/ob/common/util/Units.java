/*
 * Converts metric readings for display using one flag: when it is true, values stay in Celsius,
 * metres, km and kPa; when false, they become Fahrenheit, feet, miles and psi. The float methods
 * return the number, and the String methods return it formatted with its unit.
 */
package no.ob.common.util;

public class Units {
    private boolean mUnits;
    
    public Units(boolean units) {
        mUnits = units;
    }

    public boolean unit() { return mUnits; }
    public void unit(boolean unit) { mUnits = unit; }
    
    public float iTemp(float temp) { return !mUnits ? 9.0f*temp/5.0f + 32.0f : temp; }
    public String cnvTemp(float temp) {
        // Float.MIN_VALUE is shown as "-"; otherwise, with the flag false, 20 becomes 9*20/5+32 =
        // 68.0F.
        return (temp == Float.MIN_VALUE ? "-" : 
                (mUnits ? String.format("%2.1fC", temp)
                       : String.format("%2.1fF", 9.0f*temp/5.0f + 32.0f)));
    }
    public float iMeter(float m) {  return !mUnits ? m * 3.281f : m; }
    public String cnvMeter(float m) {
        return (m == Float.MIN_VALUE ? "-" : 
            ( mUnits ? String.format("%4.1fm", m) 
                     : String.format("%4.1fft", 3.28084f * m)));
    }
        
    public float iKm(float m) { return !mUnits ? m * 0.6214f : m; }
    public String cnvKM(float km) {
        return (km == Float.MIN_VALUE ? "-" :
            ( mUnits ? String.format("%3.3fkm", km) 
                     : String.format("%3.3fmi", 0.6213712f * km)));
    }

    // speed is given in m/s
    public String cnvSpeed(float speed) {
        // 1 m/s shows as 3.6km/h, or as 1/0.44704, about 2.2mph.
        return (speed == Float.MIN_VALUE ? "-" :
            ( mUnits ? String.format("%3.1fkm/h", 3.6 * speed) 
                     : String.format("%3.1fmph", speed / 0.44704f)));
    }

    public float iKPa(float kPa) { return !mUnits ? kPa * 0.145f : kPa; }
}
