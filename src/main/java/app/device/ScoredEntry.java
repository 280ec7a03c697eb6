package app.device;

/**
 * Raw Comparable: compareTo casts its argument, so comparing against any other type throws
 * ClassCastException.
 */
public class ScoredEntry implements Comparable {
    public final String kind;
    public final String SSID;
    public String BSSID;
    public final int RS;
    public final String country;
    public int position;
    public String result = null;

    public ScoredEntry(String SSID, String BSSID, int RS, String kind, String country) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.RS = RS;
        this.kind = kind;
        this.country = country;
    }


    @Override
    public int compareTo(Object another) {
        ScoredEntry anotherUrl = (ScoredEntry) another;
        // A higher RS sorts first, so ascending sorts give descending RS.
        if (RS > anotherUrl.RS)
            return -1;
        else
            return 1;
    }
}
