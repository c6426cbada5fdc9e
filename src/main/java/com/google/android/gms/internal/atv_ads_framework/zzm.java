/*
 * Builder for zzn with three int setters; each calls zzm() first, then passes the value to a
 * different zzn static accessor, and returns this so calls can be chained.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzm extends zzdf implements zzep {
    private zzm() {
        super(zzn.zzb);
    }

    public final zzm zza(final int value) {
        zzm();
        zzn.access$14700((zzn)this.zza, value);
        return this;
    }

    public final zzm zzb(final int value) {
        zzm();
        zzn.access$20400((zzn)this.zza, value);
        return this;
    }

    public final zzm zzc(final int value) {
        zzm();
        zzn.access$19600((zzn)this.zza, value);
        return this;
    }

    zzm(final zzg marker) {
        super(zzn.zzb);
    }
}
