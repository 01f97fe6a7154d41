/*
 * Stand-in for the IR-code library (com.tiqiaa.*) and its download service, used by
 * biz/ir/IrdnaManager. Answers the remote look-ups from the code data in
 * remote.IrCodeLibrary, computed per call. Callbacks run on the calling thread before the method
 * returns.
 */
package com.tiqiaa.client.impl;

import android.content.Context;

import com.tiqiaa.client.IRemoteClient;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.MatchPage;
import com.tiqiaa.remote.entity.Page;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RemoteClient implements IRemoteClient {
    private static final int KEY_POWER = 800;

    private final Context mContext;

    public RemoteClient(Context context) {
        mContext = context;
    }

    private static IrCodeLibrary library() {
        return IrCodeLibrary.get();
    }

    /** Remotes of the page's type and brand that have keys, the library's own before users'. */
    @Override
    public void autoMatchRemotes(Page page, CallbackOnSearchDone callback) {
        if (page == null) {
            callback.onSearchDone(ERROR_BAD_QUERY, new ArrayList<>());
            return;
        }
        List<Remote> found = new ArrayList<>();
        for (boolean diy : new boolean[]{false, true}) {
            for (Remote r : query(page, diy)) {
                if (r.getKeys() != null && !r.getKeys().isEmpty()) {
                    found.add(r);
                }
            }
        }
        callback.onSearchDone(library().isLoaded() ? SUCCESS : ERROR_NOT_FOUND, pageOf(found, page.getPage()));
    }

    @Override
    public void exactMatchRemotes(MatchPage page, CallbackOnMatchDone callback) {
        exactMatchRemotes(page, true, callback);
    }

    /**
     * Keeps the remotes of the page's type and brand whose frames agree with every ok mark and
     * with no wrong mark, picks the key to test next (the power key first when powerKeyFirst, the
     * key still tested while wrong marks name it, else the key whose frames differ most among the
     * candidates) and answers one candidate per distinct frame of that key, with that key first in
     * its key list. Answers MATCH_DONE when no key is left that could tell the candidates apart.
     */
    @Override
    public void exactMatchRemotes(MatchPage page, boolean powerKeyFirst, CallbackOnMatchDone callback) {
        if (page == null) {
            callback.onMatchDone(ERROR_BAD_QUERY, new ArrayList<>());
            return;
        }
        List<MatchPage.IRMark> ok = page.getOkMarks() == null ? new ArrayList<>() : page.getOkMarks();
        List<MatchPage.IRMark> wrong = page.getWrongMarks() == null ? new ArrayList<>() : page.getWrongMarks();
        Set<Integer> tested = new HashSet<>();
        for (MatchPage.IRMark m : ok) {
            tested.add(m.getKey_type());
        }
        if (page.getFailedKeys() != null) {
            tested.addAll(page.getFailedKeys());
        }

        List<Remote> candidates = new ArrayList<>();
        for (Remote r : library().getRemotes()) {
            if (page.getAppliance_type() > 0 && r.getType() != page.getAppliance_type()) continue;
            if (page.getBrand_id() > 0 && r.getBrand_id() != page.getBrand_id()) continue;
            if (!agrees(r, ok, true) || !agrees(r, wrong, false)) continue;
            candidates.add(r);
        }
        if (candidates.isEmpty()) {
            // With wrong marks the caller gives up the current key; without them nothing is left.
            callback.onMatchDone(wrong.isEmpty() ? MATCH_DONE : SUCCESS, new ArrayList<>());
            return;
        }

        // Distinct frames of every untested key type, each with the candidates that send it.
        Map<Integer, Map<Integer, List<Remote>>> byType = new LinkedHashMap<>();
        for (Remote r : candidates) {
            for (Key k : r.getKeys()) {
                if (tested.contains(k.getType()) || k.getInfrareds() == null || k.getInfrareds().isEmpty()) continue;
                byType.computeIfAbsent(k.getType(), t -> new LinkedHashMap<>())
                        .computeIfAbsent(k.getInfrareds().get(0).getIr_mark(), m -> new ArrayList<>()).add(r);
            }
        }
        Integer next = null;
        if (!wrong.isEmpty() && byType.containsKey(wrong.get(wrong.size() - 1).getKey_type())) {
            next = wrong.get(wrong.size() - 1).getKey_type();
        } else if (powerKeyFirst && byType.containsKey(KEY_POWER)) {
            next = KEY_POWER;
        } else {
            for (Map.Entry<Integer, Map<Integer, List<Remote>>> e : byType.entrySet()) {
                if (next == null || e.getValue().size() > byType.get(next).size()) {
                    next = e.getKey();
                }
            }
        }
        if (next == null || (!ok.isEmpty() && byType.get(next).size() <= 1 && wrong.isEmpty())) {
            callback.onMatchDone(MATCH_DONE, new ArrayList<>());
            return;
        }
        page.setNext_key(next);

        List<List<Remote>> groups = new ArrayList<>(byType.get(next).values());
        groups.sort((a, b) -> b.size() - a.size());
        List<Remote> answer = new ArrayList<>();
        for (List<Remote> group : groups) {
            Remote r = group.get(0);
            List<Key> keys = new ArrayList<>(r.getKeys());
            Key key = r.findKey(next);
            keys.remove(key);
            keys.add(0, key);
            r.setKeys(keys);
            answer.add(r);
        }
        callback.onMatchDone(SUCCESS, answer);
    }

    /** Whether r sends each mark's frame for its key type (want true) or sends none of them. */
    private static boolean agrees(Remote r, List<MatchPage.IRMark> marks, boolean want) {
        for (MatchPage.IRMark m : marks) {
            Key k = r.findKey(m.getKey_type());
            boolean same = k != null && k.getInfrareds() != null && !k.getInfrareds().isEmpty()
                    && k.getInfrareds().get(0).getIr_mark() == m.getIr_mark();
            if (same != want) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void download_remote(String remoteId, CallbackOnRemoteDownloaded callback) {
        Remote remote = library().getRemote(remoteId);
        callback.onRemoteDownloaded(remote == null ? ERROR_NOT_FOUND : SUCCESS, remote);
    }

    @Override
    public void load_brands(CallbackOnBrandsLoaded callback) {
        callback.onBrandsLoaded(library().isLoaded() ? SUCCESS : ERROR_NOT_FOUND, library().getBrands());
    }

    /** The brands (all loaded ones for null) that have remotes of the type (any type for 0). */
    @Override
    public List<Brand> getBrandByType(int applianceType, List<Brand> brands) {
        Set<Long> ids = new HashSet<>();
        for (Remote r : library().getRemotes()) {
            if (applianceType <= 0 || r.getType() == applianceType) {
                ids.add(r.getBrand_id());
            }
        }
        List<Brand> result = new ArrayList<>();
        for (Brand b : brands == null ? library().getBrands() : brands) {
            if (ids.contains(b.getId())) {
                result.add(b);
            }
        }
        return result;
    }

    @Override
    public void searchOfficial(Page page, CallbackOnSearchDone callback) {
        search(page, false, callback);
    }

    @Override
    public void searchDiy(Page page, CallbackOnSearchDone callback) {
        search(page, true, callback);
    }

    private void search(Page page, boolean diy, CallbackOnSearchDone callback) {
        if (page == null) {
            callback.onSearchDone(ERROR_BAD_QUERY, new ArrayList<>());
            return;
        }
        callback.onSearchDone(library().isLoaded() ? SUCCESS : ERROR_NOT_FOUND, pageOf(query(page, diy), page.getPage()));
    }

    /** Remotes matching the page's type, brand and keyword (brand names or model). */
    private static List<Remote> query(Page page, boolean diy) {
        String keyword = page.getKeyword() == null ? "" : page.getKeyword().trim().toLowerCase(Locale.ROOT);
        List<Remote> list = new ArrayList<>();
        for (Remote r : library().getRemotes()) {
            if (r.isDiy() != diy) continue;
            if (page.getAppliance_type() > 0 && r.getType() != page.getAppliance_type()) continue;
            if (page.getBrand_id() > 0 && r.getBrand_id() != page.getBrand_id()) continue;
            if (!keyword.isEmpty()) {
                boolean brandHit = r.getBrand() != null && r.getBrand().matches(keyword);
                boolean modelHit = r.getModel() != null && r.getModel().toLowerCase(Locale.ROOT).contains(keyword);
                if (!brandHit && !modelHit) continue;
            }
            list.add(r);
        }
        return list;
    }

    private static List<Remote> pageOf(List<Remote> all, int page) {
        int from = Math.max(0, page) * Page.PAGE_SIZE;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Page.PAGE_SIZE)));
    }
}
