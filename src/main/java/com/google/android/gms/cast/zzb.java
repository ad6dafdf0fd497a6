/*
 * Rebuilds an AdBreakInfo from a Parcel as its Parcelable creator, reading id-tagged fields until
 * dataPosition() reaches the bound from zzbgm.zza. The low 16 bits of each header choose the
 * helper and the target local; unknown ids go to zzbgm.zzb, and absent fields keep 0, null or
 * false.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbgm;

public final class zzb implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        long j = 0;
        String str = null;
        String[] strArr = null;
        long j2 = 0;
        boolean z = false;
        boolean z2 = false;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // Ids 2 and 4 both reach longs through zzbgm.zzi, and ids 5 and 7 both reach booleans
            // through zzbgm.zzc, so only the case number tells these pairs apart.
            switch (65535 & readInt) {
                case 2:
                    j = zzbgm.zzi(parcel, readInt);
                    break;
                case 3:
                    str = zzbgm.zzq(parcel, readInt);
                    break;
                case 4:
                    j2 = zzbgm.zzi(parcel, readInt);
                    break;
                case 5:
                    z = zzbgm.zzc(parcel, readInt);
                    break;
                case 6:
                    strArr = zzbgm.zzaa(parcel, readInt);
                    break;
                case 7:
                    z2 = zzbgm.zzc(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow id order 2 to 7: j, str, j2, z, strArr, z2.
        return new AdBreakInfo(j, str, j2, z, strArr, z2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AdBreakInfo[i];
    }
}
