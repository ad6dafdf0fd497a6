/*
 * Rebuilds a MediaInfo from a Parcel as its Parcelable creator. createFromParcel loops while
 * dataPosition() is below the bound returned by zzbgm.zza. Each pass reads an int header whose low
 * 16 bits select the field, and hands that header to the zzbgm helper that fills the matching
 * local. Ids without a case go to zzbgm.zzb, and fields never seen keep their null or zero
 * defaults. After the loop, zzbgm.zzaf is called with the same bound, and the locals are passed to
 * the MediaInfo constructor.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbgm;

import java.util.ArrayList;

public final class zzae implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zza = zzbgm.zza(parcel);
        String str = null;
        String str2 = null;
        MediaMetadata mediaMetadata = null;
        ArrayList arrayList = null;
        TextTrackStyle textTrackStyle = null;
        String str3 = null;
        ArrayList arrayList2 = null;
        ArrayList arrayList3 = null;
        String str4 = null;
        int i = 0;
        long j = 0;
        while (parcel.dataPosition() < zza) {
            int readInt = parcel.readInt();
            // Masking with 65535 keeps the low 16 bits as the field id; for example, a header
            // whose low bits are 7 fills arrayList through zzbgm.zzc with MediaTrack.CREATOR.
            switch (65535 & readInt) {
                case 2:
                    str = zzbgm.zzq(parcel, readInt);
                    break;
                case 3:
                    i = zzbgm.zzg(parcel, readInt);
                    break;
                case 4:
                    str2 = zzbgm.zzq(parcel, readInt);
                    break;
                case 5:
                    mediaMetadata = zzbgm.zza(parcel, readInt, MediaMetadata.CREATOR);
                    break;
                case 6:
                    j = zzbgm.zzi(parcel, readInt);
                    break;
                case 7:
                    arrayList = zzbgm.zzc(parcel, readInt, MediaTrack.CREATOR);
                    break;
                case 8:
                    textTrackStyle = zzbgm.zza(parcel, readInt, TextTrackStyle.CREATOR);
                    break;
                case 9:
                    str3 = zzbgm.zzq(parcel, readInt);
                    break;
                case 10:
                    arrayList2 = zzbgm.zzc(parcel, readInt, AdBreakInfo.CREATOR);
                    break;
                case 11:
                    arrayList3 = zzbgm.zzc(parcel, readInt, AdBreakClipInfo.CREATOR);
                    break;
                case 12:
                    str4 = zzbgm.zzq(parcel, readInt);
                    break;
                default:
                    zzbgm.zzb(parcel, readInt);
                    break;
            }
        }
        zzbgm.zzaf(parcel, zza);
        // Arguments follow field-id order 2 through 12, so a new field has to be placed in both
        // the switch and the constructor at the same position.
        return new MediaInfo(str, i, str2, mediaMetadata, j, arrayList, textTrackStyle, str3, arrayList2, arrayList3, str4);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array of length i, as the Parcelable.Creator contract requires for reading arrays
        // of MediaInfo.
        return new MediaInfo[i];
    }
}
