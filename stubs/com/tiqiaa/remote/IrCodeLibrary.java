/*
 * Part of the stand-in for the IR-code library (com.tiqiaa.*) and its download service: the code
 * data that the clients answer from. It reads com/tiqiaa/ircodes.json (in stubs/, which the build
 * puts on the class path) once, as a class-path resource.
 * Each look-up builds new entity objects, so callers may change the lists they get.
 */
package com.tiqiaa.remote;

import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;
import com.tiqiaa.tv.entity.City;
import com.tiqiaa.tv.entity.CityProviderRemote;
import com.tiqiaa.tv.entity.TvProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IrCodeLibrary {
    public static final String RESOURCE = "com/tiqiaa/ircodes.json";
    public static final int TYPE_AIR_CONDITIONER = 2;

    private static IrCodeLibrary sInstance;

    private final Map<Long, Brand> mBrands = new LinkedHashMap<>();
    private final Map<String, JSONObject> mRemotes = new LinkedHashMap<>();
    private final List<JSONObject> mCities = new ArrayList<>();

    public static synchronized IrCodeLibrary get() {
        if (sInstance == null) {
            sInstance = new IrCodeLibrary(readData());
        }
        return sInstance;
    }

    private IrCodeLibrary(String json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONArray brands = root.getJSONArray("brands");
            for (int i = 0; i < brands.length(); i++) {
                JSONObject b = brands.getJSONObject(i);
                mBrands.put(b.getLong("id"), new Brand(b.getLong("id"), b.optString("cn"), b.optString("en"),
                        b.optString("tw"), b.optString("other"), b.optString("pinyin")));
            }
            JSONArray remotes = root.getJSONArray("remotes");
            for (int i = 0; i < remotes.length(); i++) {
                JSONObject r = remotes.getJSONObject(i);
                mRemotes.put(r.getString("id"), r);
            }
            JSONArray cities = root.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                mCities.add(cities.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + RESOURCE, e);
        }
    }

    /** Whether any data was found. */
    public boolean isLoaded() {
        return !mRemotes.isEmpty();
    }

    public List<Brand> getBrands() {
        return new ArrayList<>(mBrands.values());
    }

    /** Every remote in the data, in file order. */
    public List<Remote> getRemotes() {
        List<Remote> list = new ArrayList<>();
        for (String id : mRemotes.keySet()) {
            list.add(getRemote(id));
        }
        return list;
    }

    /** A new Remote for id, or null if the data has none. */
    public Remote getRemote(String id) {
        JSONObject r = id == null ? null : mRemotes.get(id);
        if (r == null) {
            return null;
        }
        try {
            int type = r.getInt("type");
            int freq = r.optInt("freq", 38000);
            JSONArray keys = r.getJSONArray("keys");
            List<Key> keyList = new ArrayList<>();
            long idBase = Long.parseLong(id) * 1000;
            for (int i = 0; i < keys.length(); i++) {
                JSONArray k = keys.getJSONArray(i);
                int keyType = k.getInt(0);
                byte[] frame;
                if (type == TYPE_AIR_CONDITIONER) {
                    // A key's own frame is what it sends from the default state.
                    AirRemoteState state = new AirRemoteState(id);
                    AirStates.applyKey(state, keyType);
                    frame = airFrame(r, state);
                } else {
                    frame = necFrame(r.getInt("address"), k.getInt(2));
                }
                List<Infrared> infrareds = new ArrayList<>();
                infrareds.add(new Infrared(freq, frame));
                keyList.add(new Key(idBase + i, id, keyType, k.getString(1), infrareds));
            }
            return new Remote(id, mBrands.get(r.getLong("brand")), r.getString("model"), type,
                    r.optBoolean("diy", false), keyList);
        } catch (JSONException e) {
            throw new IllegalStateException("bad remote " + id + " in " + RESOURCE, e);
        }
    }

    /** The frame an air-conditioner remote sends for state; null for other remotes. */
    public Infrared getAirInfrared(String remoteId, AirRemoteState state) {
        JSONObject r = remoteId == null ? null : mRemotes.get(remoteId);
        if (r == null || r.optInt("type") != TYPE_AIR_CONDITIONER) {
            return null;
        }
        return new Infrared(r.optInt("freq", 38000), airFrame(r, state));
    }

    public City getCityByName(String name) {
        if (name == null) {
            return null;
        }
        String wanted = name.trim();
        if (wanted.endsWith("市")) {
            wanted = wanted.substring(0, wanted.length() - 1);
        }
        for (JSONObject c : mCities) {
            String cityName = c.optString("name");
            if (!wanted.isEmpty() && (cityName.equals(wanted) || wanted.startsWith(cityName))) {
                return new City(c.optInt("id"), cityName);
            }
        }
        return null;
    }

    public List<TvProvider> getProviders(int cityId) {
        List<TvProvider> list = new ArrayList<>();
        JSONArray providers = providersOf(cityId);
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.optJSONObject(i);
            list.add(new TvProvider(p.optInt("id"), p.optString("name")));
        }
        return list;
    }

    /** The remotes that provider hands out in the city; null if the city has no such provider. */
    public List<CityProviderRemote> getProviderRemotes(int cityId, int providerId) {
        JSONArray providers = providersOf(cityId);
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.optJSONObject(i);
            if (p.optInt("id") != providerId) {
                continue;
            }
            List<CityProviderRemote> list = new ArrayList<>();
            JSONArray ids = p.optJSONArray("remotes");
            for (int j = 0; ids != null && j < ids.length(); j++) {
                Remote remote = getRemote(ids.optString(j));
                if (remote != null) {
                    String brand = remote.getBrand() == null ? "" : remote.getBrand().getBrand_cn() + " ";
                    list.add(new CityProviderRemote(cityId, providerId, remote.getId(), brand + remote.getModel()));
                }
            }
            return list;
        }
        return null;
    }

    private JSONArray providersOf(int cityId) {
        for (JSONObject c : mCities) {
            if (c.optInt("id") == cityId) {
                return c.optJSONArray("providers");
            }
        }
        return null;
    }

    /** Pulse-distance frame (see IrDnaSdkHelper): address, ~address, command, ~command. */
    private static byte[] necFrame(int address, int command) {
        return new byte[]{1, (byte) address, (byte) ~address, (byte) command, (byte) ~command};
    }

    /**
     * Pulse-distance frame of an air-conditioner state: the remote's header bytes, then
     * b0 power | mode << 1 | wind amount << 4,
     * b1 temperature - 16 | swing h << 4 | swing v << 5 | mute << 6 | power saving << 7,
     * b2 wind direction | temperature display << 2 | super << 4 | sleep << 5 | heat aid << 6 | anion << 7,
     * b3 comfort | flash << 1 | light << 2 | wet << 3 | timer << 4 | clean << 5,
     * b4 timer minutes / 10 (at most 255), b5 the pressed key type - 800, and a checksum (byte sum).
     */
    private static byte[] airFrame(JSONObject remote, AirRemoteState s) {
        JSONArray header = remote.optJSONArray("header");
        int headerLength = header == null ? 0 : header.length();
        byte[] frame = new byte[1 + headerLength + 7];
        frame[0] = 1;
        for (int i = 0; i < headerLength; i++) {
            frame[1 + i] = (byte) header.optInt(i);
        }
        int p = 1 + headerLength;
        int power = s.getPower() == com.tiqiaa.remote.entity.AirPower.POWER_OFF ? 0 : 1;
        frame[p] = (byte) (power | s.getMode().value() << 1 | s.getWind_amount().value() << 4);
        frame[p + 1] = (byte) ((s.getTemp().value() - 16) | s.getWind_hoz().value() << 4
                | s.getWind_ver().value() << 5 | s.getMute().value() << 6 | s.getPower_saving().value() << 7);
        frame[p + 2] = (byte) (s.getWind_direction().value() | s.getTemp_display().value() << 2
                | s.getSuper_mode().value() << 4 | s.getSleep().value() << 5 | s.getHot().value() << 6
                | s.getAnion().value() << 7);
        frame[p + 3] = (byte) (s.getComfort().value() | s.getFlash_air().value() << 1 | s.getLight().value() << 2
                | s.getWet().value() << 3 | s.getTime().value() << 4 | (s.getCurrent_key() == AirStates.KEY_CLEAN ? 1 << 5 : 0));
        frame[p + 4] = (byte) Math.min(255, Math.max(0, s.getTime_limit() / 10));
        frame[p + 5] = (byte) (s.getCurrent_key() == 0 ? 0 : s.getCurrent_key() - 800);
        int sum = 0;
        for (int i = 1; i < p + 6; i++) {
            sum += frame[i] & 0xff;
        }
        frame[p + 6] = (byte) sum;
        return frame;
    }

    private static String readData() {
        ClassLoader loader = IrCodeLibrary.class.getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(RESOURCE)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            // no data: every look-up answers empty
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
