/*
 * Rebuilds a MediaMetadata from a Parcel, reading id-tagged fields in any order until
 * dataPosition() reaches the bound from zzbgm.zza. Id 2 fills a WebImage list, id 3 a Bundle and
 * id 4 an int. Unknown ids go to zzbgm.zzb, and fields that are absent stay null or 0.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.internal.zzbgm;

import java.util.ArrayList;

public final class zzag implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        int i = 0;
        ArrayList arrayList = null;
        Bundle bundle = null;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header choose the case; a header whose low bits are 3 fills
            // bundle.
            switch (65535 & readInt) {
                case 2:
                    arrayList = zzbgm.zzc(parcel, readInt, WebImage.CREATOR);
                    break;
                case 3:
                    bundle = zzbgm.zzs(parcel, readInt);
                    break;
                case 4:
                    i = zzbgm.zzg(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow id order 2, 3, 4: the list, then the bundle, then the int.
        return new MediaMetadata(arrayList, bundle, i);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaMetadata[i];
    }
}
