/*
 * Message holding a string key, zze, and a boolean, zzf, each with a presence bit in zzd; the zzj
 * builder from zza() writes them through the two static accessors.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzk extends zzdh implements zzep {
    static final zzk zzb = new zzk();
    /**
     * Bit 1 marks zze as set, bit 2 marks zzf as set.
     */
    int zzd;
    boolean zzf;
    String zze = "";

    static
    {
        zzdh.zzx(zzk.class, zzb);
    }

    private zzk()
    {
    }

    public static zzj zza() {
        return (zzj) zzb.zzo();
    }

    static void access$7800(final zzk message, final String key) {
        key.getClass();
        // Because the null check comes first, a null key leaves both zzd and zze unchanged.
        message.zzd |= 1;
        message.zze = key;
    }

    @Override
    protected final Object zze(final int method, final Object arg0, final Object arg1) {
        switch (method - 1) {
            case 0: {
                return (byte)1;
            }
            case 2: {
                final Object[] array = {"", "", ""};
                return zzu(zzb, "", array);
            }
            case 3: {
                return new zzk();
            }
            case 4: {
                return new zzj(null);
            }
            case 5: {
                return zzb;
            }
            default: {
                return null;
            }
        }
    }

    static void access$19600(final zzk message, final boolean boolValue) {
        // Bit 2 is set even for false, so an explicit false counts as present.
        message.zzd |= 2;
        message.zzf = boolValue;
    }
}
