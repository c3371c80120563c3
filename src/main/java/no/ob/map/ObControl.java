/*
 * Shared constants: a developer ID, an app ID and a REAL flag.
 */
package no.ob.map;

public interface ObControl
{
    // Developer token
    public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final boolean REAL = true; 
}
