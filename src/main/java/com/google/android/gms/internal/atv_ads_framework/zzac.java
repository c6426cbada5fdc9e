/*
 * Message with four single-value fields tracked by presence bits in zzd, plus one slot, zzf, that
 * holds either a zzaa or a zzn, with zze naming which. Values arrive through the static accessors,
 * called from the zzab builder that zza() returns. Each accessor rejects null via getClass()
 * before changing any field.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzac extends zzdh implements zzep {
    static final zzac zzb = new zzac();
    /**
     * Presence bits are 1 for zzg, 2 for zzh, 4 for zzi and 8 for zzj; setting one never clears
     * another.
     */
    int zzd;
    Object zzf;
    zzu zzg;
    zzk zzh;
    zzs zzi;
    zzp zzj;
    /**
     * Stays 0 until the slot is filled; 5 means zzf holds a zzaa and 6 a zzn, e.g. storing a zzaa
     * then a zzn leaves 6.
     */
    int zze = 0;

    static
    {
        zzdh.zzx(zzac.class, zzb);
    }

    private zzac()
    {
    }

    public static zzab zza() {
        return (zzab) zzb.zzo();
    }

    static void access$7800(final zzac message, final zzp device) {
        device.getClass();
        message.zzj = device;
        message.zzd |= 8;
    }

    static void access$14700(final zzac message, final zzaa oneofValue) {
        oneofValue.getClass();
        message.zzf = oneofValue;
        message.zze = 5;
    }

    static void access$19600(final zzac message, final zzn oneofValue) {
        oneofValue.getClass();
        message.zzf = oneofValue;
        message.zze = 6;
    }

    static void access$20400(final zzac message, final zzu unit) {
        unit.getClass();
        message.zzg = unit;
        message.zzd |= 1;
    }

    static void access$21000(final zzac message, final zzk keyValue) {
        keyValue.getClass();
        message.zzh = keyValue;
        message.zzd |= 2;
    }

    static void access$23500(final zzac message, final zzs settings) {
        settings.getClass();
        message.zzi = settings;
        message.zzd |= 4;
    }

    @Override
    protected final Object zze(final int method, final Object arg0, final Object arg1) {
        switch (method - 1) {
            case 0: {
                return (byte)1;
            }
            case 2: {
                final Object[] array = {"", "", "", "", "", "", "", zzaa.class, zzn.class};
                return zzu(zzb, "", array);
            }
            case 3: {
                return new zzac();
            }
            case 4: {
                return new zzab(null);
            }
            case 5: {
                return zzb;
            }
            default: {
                return null;
            }
        }
    }
}
