package app.gps.track;

/**
 * Holds one satellite's values from a GnssStatus entry. Azimuth and elevation are in degrees and
 * cn0 is in dB-Hz.
 */
public final class SatelliteInfo {
    public final int svid;
    public final int constellation;
    public final float azimuth;
    public final float elevation;
    public final float cn0;
    public final boolean usedInFix;

    public SatelliteInfo(int svid, int constellation, float azimuth, float elevation, float cn0, boolean usedInFix) {
        this.svid = svid;
        this.constellation = constellation;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.cn0 = cn0;
        this.usedInFix = usedInFix;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SatelliteInfo)) {
            return false;
        }
        SatelliteInfo satelliteInfo = (SatelliteInfo) other;
        if (this.svid != satelliteInfo.svid) {
            return false;
        }
        if (this.constellation != satelliteInfo.constellation) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which keeps equals
        // consistent with Float.hashCode.
        if (Float.compare(this.azimuth, satelliteInfo.azimuth) != 0) {
            return false;
        }
        if (Float.compare(this.elevation, satelliteInfo.elevation) != 0) {
            return false;
        }
        if (Float.compare(this.cn0, satelliteInfo.cn0) != 0) {
            return false;
        }
        return this.usedInFix == satelliteInfo.usedInFix;
    }

    @Override
    public final int hashCode() {
        // Fields are combined in declaration order with multiplier 31, so objects that are equal
        // under equals get equal hashes.
        return Boolean.hashCode(this.usedInFix) + ((Float.hashCode(this.cn0) + ((Float.hashCode(this.elevation) + ((Float.hashCode(this.azimuth) + ((Integer.hashCode(this.constellation) + (Integer.hashCode(this.svid) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SatInfo(svid=" + this.svid + ", constellation=" + this.constellation + ", azimuth=" + this.azimuth + ", elevation=" + this.elevation + ", cn0=" + this.cn0 + ", usedInFix=" + this.usedInFix + ")";
    }
}
