/*
 * Message with a single list field, zze, built through the zzz builder that zza() obtains from the
 * registered default instance zzd; both static adders call zzf before writing so the list can take
 * new entries.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzaa extends zzdh implements zzep {
    private static final zzdn zzb = new zzy();
    static final zzaa zzd = new zzaa();
    zzdm zze = zzr();

    static
    {
        zzdh.zzx(zzaa.class, zzd);
    }

    private zzaa()
    {
    }

    public static zzz zza() {
        return (zzz) zzd.zzo();
    }

    static void access$7800(final zzaa message, final zzx item) {
        // getClass() throws NullPointerException on a null item before zzf or the list is touched.
        item.getClass();
        message.zzf();
        message.zze.zzh(item.zza());
    }

    static void access$14700(final zzaa message, final Iterable iterable) {
        message.zzf();
        // Items are not null-checked here: a null element throws at zza() after the earlier items
        // were already added.
        for (final zzx item : (Iterable<zzx>) iterable) {
            message.zze.zzh(item.zza());
        }
    }

    // Replaces the list with a larger mutable copy when it is not mutable yet.
    final void zzf() {
        final zzdm items = this.zze;
        if (!items.zzc()) {
            final int size = items.size();
            // Capacity hint is 10 for an empty list, otherwise double the size, so a size of 4
            // gives 8.
            this.zze = items.zzg((size == 0) ? 10 : (size + size));
        }
    }

    @Override
    protected final Object zze(final int method, final Object arg0, final Object arg1) {
        switch (method - 1) {
            case 0: {
                return (byte)1;
            }
            case 2: {
                final Object[] array = {"", zzw.zza};
                return zzu(zzd, "", array);
            }
            case 3: {
                return new zzaa();
            }
            case 4: {
                return new zzz(null);
            }
            case 5: {
                return zzd;
            }
            default: {
                return null;
            }
        }
    }
}
