/*
 * Builder for zzac: each setter calls zzm() first, then hands its argument to the matching zzac
 * static accessor on the message in zza, and returns this so calls can be chained.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzab extends zzdf implements zzep {
    private zzab() {
        super(zzac.zzb);
    }

    public final zzab zza(final zzk keyValue) {
        zzm();
        zzac.access$21000((zzac)this.zza, keyValue);
        return this;
    }

    public final zzab zzb(final zzn oneofValue) {
        zzm();
        zzac.access$19600((zzac)this.zza, oneofValue);
        return this;
    }

    public final zzab zzc(final zzo device) {
        zzm();
        // The zzo and zzt arguments are converted with zzi() and cast before being stored.
        zzac.access$7800((zzac)this.zza, (zzp)device.zzi());
        return this;
    }

    public final zzab zzd(final zzt unit) {
        zzm();
        zzac.access$20400((zzac)this.zza, (zzu)unit.zzi());
        return this;
    }

    public final zzab zze(final zzs settings) {
        zzm();
        zzac.access$23500((zzac)this.zza, settings);
        return this;
    }

    /**
     * zzf and zzb write the same slot in zzac, so whichever is called later wins.
     */
    public final zzab zzf(final zzaa oneofValue) {
        zzm();
        zzac.access$14700((zzac)this.zza, oneofValue);
        return this;
    }

    zzab(final zzg marker) {
        super(zzac.zzb);
    }
}
