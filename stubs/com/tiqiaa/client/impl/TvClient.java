/*
 * Stand-in for the IR-code library (com.tiqiaa.*) and its download service, used by
 * biz/ir/IrdnaManager. The TV-provider look-up: the set-top-box remotes a
 * provider hands out in a city, from the code data in remote.IrCodeLibrary.
 */
package com.tiqiaa.client.impl;

import android.content.Context;

import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.tv.entity.CityProviderRemote;

import java.util.ArrayList;
import java.util.List;

public class TvClient {
    public static final int SUCCESS = 0;
    public static final int ERROR_NOT_FOUND = 1;

    public interface CallbackOnProviderRemotesLoaded {
        void onProviderRemotesLoaded(int code, List<CityProviderRemote> remotes);
    }

    private final Context mContext;

    public TvClient(Context context) {
        mContext = context;
    }

    /** Answers on the calling thread; an unknown city or provider gives ERROR_NOT_FOUND and an empty list. */
    public void load_provider_remotes(int cityId, int providerId, CallbackOnProviderRemotesLoaded callback) {
        List<CityProviderRemote> remotes = IrCodeLibrary.get().getProviderRemotes(cityId, providerId);
        callback.onProviderRemotesLoaded(remotes == null ? ERROR_NOT_FOUND : SUCCESS,
                remotes == null ? new ArrayList<>() : remotes);
    }
}
