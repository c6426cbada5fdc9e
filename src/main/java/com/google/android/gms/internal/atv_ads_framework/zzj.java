/*
 * Builder for zzk whose two setters each call zzm() before forwarding the key string or the
 * boolean.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzj extends zzdf implements zzep {
    private zzj() {
        super(zzk.zzb);
    }

    /**
     * A null string throws before any field changes.
     */
    public final zzj zza(final String s) {
        zzm();
        zzk.access$7800((zzk)this.zza, s);
        return this;
    }

    public final zzj zzb(final boolean boolValue) {
        zzm();
        zzk.access$19600((zzk)this.zza, boolValue);
        return this;
    }

    zzj(final zzg marker) {
        super(zzk.zzb);
    }
}
