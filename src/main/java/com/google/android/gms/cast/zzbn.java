/*
 * Rebuilds a TextTrackStyle from a Parcel as its Parcelable creator. The loop reads one header per
 * field while dataPosition() is below the bound from zzbgm.zza; the header's low 16 bits pick one
 * of twelve cases, and the header is passed to the zzbgm helper for that type: zzl for the float,
 * zzg for the ints and zzq for the strings. Unknown ids go to zzbgm.zzb, and absent fields keep 0,
 * 0.0f or null.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbgm;

public final class zzbn implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        String str = null;
        String str2 = null;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        float f = 0.0f;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // Ints come from ids 3 to 9 and 11 to 12, mapped in order to i through i9; for
            // example, low bits 11 fill i8, not i8's neighbour i7.
            switch (65535 & readInt) {
                case 2:
                    f = zzbgm.zzl(parcel, readInt);
                    break;
                case 3:
                    i = zzbgm.zzg(parcel, readInt);
                    break;
                case 4:
                    i2 = zzbgm.zzg(parcel, readInt);
                    break;
                case 5:
                    i3 = zzbgm.zzg(parcel, readInt);
                    break;
                case 6:
                    i4 = zzbgm.zzg(parcel, readInt);
                    break;
                case 7:
                    i5 = zzbgm.zzg(parcel, readInt);
                    break;
                case 8:
                    i6 = zzbgm.zzg(parcel, readInt);
                    break;
                case 9:
                    i7 = zzbgm.zzg(parcel, readInt);
                    break;
                case 10:
                    str = zzbgm.zzq(parcel, readInt);
                    break;
                case 11:
                    i8 = zzbgm.zzg(parcel, readInt);
                    break;
                case 12:
                    i9 = zzbgm.zzg(parcel, readInt);
                    break;
                case 13:
                    str2 = zzbgm.zzq(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow id order 2 to 13: the float, seven ints for ids 3 to 9, str for 10, two
        // ints for 11 and 12, and str2 for 13.
        return new TextTrackStyle(f, i, i2, i3, i4, i5, i6, i7, str, i8, i9, str2);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array of length i, as the Parcelable.Creator contract requires.
        return new TextTrackStyle[i];
    }
}
