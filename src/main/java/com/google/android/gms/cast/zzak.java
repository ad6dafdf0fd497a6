/*
 * Rebuilds a MediaTrack from a Parcel as its Parcelable creator. The loop reads one header per
 * field until dataPosition() reaches the bound from zzbgm.zza, selects the case from the header's
 * low 16 bits, and passes the header to the helper that fills the local. Unknown ids go to
 * zzbgm.zzb, and absent fields stay null or 0.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbgm;

public final class zzak implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        int i = 0;
        int i2 = 0;
        long j = 0;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // For example, a header whose low 16 bits are 8 fills i2, the second int, through
            // zzbgm.zzg.
            switch (65535 & readInt) {
                case 2:
                    j = zzbgm.zzi(parcel, readInt);
                    break;
                case 3:
                    i = zzbgm.zzg(parcel, readInt);
                    break;
                case 4:
                    str = zzbgm.zzq(parcel, readInt);
                    break;
                case 5:
                    str2 = zzbgm.zzq(parcel, readInt);
                    break;
                case 6:
                    str3 = zzbgm.zzq(parcel, readInt);
                    break;
                case 7:
                    str4 = zzbgm.zzq(parcel, readInt);
                    break;
                case 8:
                    i2 = zzbgm.zzg(parcel, readInt);
                    break;
                case 9:
                    str5 = zzbgm.zzq(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow id order 2 to 9: the long, the first int, the four strings for ids 4 to
        // 7, the second int, then str5.
        return new MediaTrack(j, i, str, str2, str3, str4, i2, str5);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaTrack[i];
    }
}
