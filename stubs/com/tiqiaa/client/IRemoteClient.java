/*
 * Stand-in for the IR-code library (com.tiqiaa.*) and its download service, used by
 * biz/ir/IrdnaManager and ir/ircode/MzInfraredSender. The remote look-ups; every answer comes through a
 * two-argument callback (result code, result). Code 0 is success.
 */
package com.tiqiaa.client;

import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.MatchPage;
import com.tiqiaa.remote.entity.Page;
import com.tiqiaa.remote.entity.Remote;

import java.util.List;

public interface IRemoteClient {
    int SUCCESS = 0;
    /** No data, or nothing with that id. */
    int ERROR_NOT_FOUND = 1;
    /** A query the client cannot answer (missing page). */
    int ERROR_BAD_QUERY = 2;
    /** Exact match: no key left to test, so the search is over. */
    int MATCH_DONE = 6001;

    interface CallbackOnMatchDone {
        void onMatchDone(int code, List<Remote> remotes);
    }

    interface CallbackOnSearchDone {
        void onSearchDone(int code, List<Remote> remotes);
    }

    interface CallbackOnRemoteDownloaded {
        void onRemoteDownloaded(int code, Remote remote);
    }

    interface CallbackOnBrandsLoaded {
        void onBrandsLoaded(int code, List<Brand> brands);
    }

    void autoMatchRemotes(Page page, CallbackOnSearchDone callback);

    void exactMatchRemotes(MatchPage page, CallbackOnMatchDone callback);

    void exactMatchRemotes(MatchPage page, boolean powerKeyFirst, CallbackOnMatchDone callback);

    void download_remote(String remoteId, CallbackOnRemoteDownloaded callback);

    void load_brands(CallbackOnBrandsLoaded callback);

    List<Brand> getBrandByType(int applianceType, List<Brand> brands);

    void searchOfficial(Page page, CallbackOnSearchDone callback);

    void searchDiy(Page page, CallbackOnSearchDone callback);
}
