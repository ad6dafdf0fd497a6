/*
 * Rebuilds a MediaQueueItem from a Parcel as its Parcelable creator, looping over id-tagged fields
 * until dataPosition() reaches the bound from zzbgm.zza. Each header's low 16 bits choose which
 * zzbgm helper reads the value and which local receives it; unknown ids go to zzbgm.zzb. Fields
 * that are absent keep null, false or 0.0. zzbgm.zzaf runs with the bound before the object is
 * built.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbgm;

public final class zzai implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        double d = 0.0d;
        long[] jArr = null;
        int i = 0;
        boolean z = false;
        double d2 = 0.0d;
        double d3 = 0.0d;
        MediaInfo mediaInfo = null;
        String str = null;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // Ids 5, 6 and 7 all use zzbgm.zzn and differ only in their target local, so swapping
            // two of these cases would swap the values without any error.
            switch (65535 & readInt) {
                case 2:
                    mediaInfo = zzbgm.zza(parcel, readInt, MediaInfo.CREATOR);
                    break;
                case 3:
                    i = zzbgm.zzg(parcel, readInt);
                    break;
                case 4:
                    z = zzbgm.zzc(parcel, readInt);
                    break;
                case 5:
                    d2 = zzbgm.zzn(parcel, readInt);
                    break;
                case 6:
                    d3 = zzbgm.zzn(parcel, readInt);
                    break;
                case 7:
                    d = zzbgm.zzn(parcel, readInt);
                    break;
                case 8:
                    jArr = zzbgm.zzx(parcel, readInt);
                    break;
                case 9:
                    str = zzbgm.zzq(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow id order 2 to 9; the doubles go in as d2, d3, d, which are ids 5, 6 and
        // 7, whatever their local names suggest.
        return new MediaQueueItem(mediaInfo, i, z, d2, d3, d, jArr, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaQueueItem[i];
    }
}
