/*
 * Wraps the Tiqiaa infrared SDK for the app. It lazily initialises the SDK, searches for and
 * matches remotes, and loads brands, TV providers and cached remotes from the SDK database. It
 * also turns key presses into infrared data. Public entry points that touch the SDK first call
 * checkSdkInit, which runs initSdk once and creates the shared RemoteClient in sClient. Most
 * asynchronous methods hop onto a WorkerScheduler thread with Observable.just(0).observeOn, call
 * the SDK there, and post results through mainHandler so callers' actions run on the main looper.
 * Keys are either emitted through MzInfraredSender or converted into Base64 frequency/data pairs
 * that IrRemoteManager sends through an IoT device.
 */
package com.meizu.smarthome.biz.ir;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.IrControlParam;
import com.meizu.smarthome.ir.IrRemoteKeyResource;
import com.meizu.smarthome.ir.ircode.MzInfraredSender;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.Base64Util;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.SysAuthHelper;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.WorkerScheduler;
import com.tiqiaa.client.IRemoteClient;
import com.tiqiaa.client.impl.RemoteClient;
import com.tiqiaa.client.impl.TvClient;
import com.tiqiaa.database.DataBaseManager;
import com.tiqiaa.icontrol.util.LanguageUtils;
import com.tiqiaa.icontrol.util.TiqiaaService;
import com.tiqiaa.ircode.impl.InfraredFetcher;
import com.tiqiaa.irdnasdk.IrDnaSdkHelper;
import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.MatchPage;
import com.tiqiaa.remote.entity.Page;
import com.tiqiaa.remote.entity.Remote;
import com.tiqiaa.tv.entity.City;
import com.tiqiaa.tv.entity.CityProviderRemote;
import com.tiqiaa.tv.entity.TvProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

public class IrdnaManager {

    private static final String TAG = "SM_IrdnaManager";

    @SuppressLint ("StaticFieldLeak")
    private static RemoteClient sClient;
    @SuppressLint ("StaticFieldLeak")
    private static Context sContext;

    /**
     * Guards initSdk so the SDK setup runs only once per process; checkSdkInit reads it before
     * every SDK call.
     */
    private static boolean sInit;


    /**
     * Bound to the main looper; results produced on worker threads are posted here so callers can
     * touch UI from their actions.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Tiqiaa SDK app key (placeholder)
    private static final byte[] APP_KEY = {
        (byte) 0x00
    };

    // Tiqiaa SDK test app key (placeholder)
    private static final byte[] APP_KEY_TEST = {
        (byte) 0x00
    };



    /**
     * Runs the SDK's automatic match for the page on the IOSingle worker and delivers the SDK's
     * code with the remotes that carry at least one key. If the worker subscription fails, the
     * action gets -1 and an empty list instead.
     */
    public static void autoMatchRemotes(Page page, Action2<Integer, List<Remote>> action){
        checkSdkInit();
        LogUtil.i(TAG , "autoMatchRemotes page : " + page.getPage());
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            sClient.autoMatchRemotes(page, (integer12, remotes) -> {
                if(remotes != null && !remotes.isEmpty()){
                    // Walks backwards so removing an entry does not shift the indices still to be
                    // visited. For [A(keys), B(no keys), C(keys)]: i=2 keeps C, i=1 removes B, i=0
                    // keeps A, giving [A, C]. The SDK's own list is modified in place.
                    for(int i = remotes.size()-1 ; i >= 0 ; i --){
                        Remote remote = remotes.get(i);
                        if(remote.getKeys() == null || remote.getKeys().isEmpty()){
                            remotes.remove(i);
                        }
                    }
                }
                mainHandler.post(() -> {
                    if(action != null){
                        action.call(integer12 , remotes);
                    }
                });
            });

        }, throwable -> {
            LogUtil.e(TAG ,throwable);
            mainHandler.post(() -> {
                if(action != null){
                    action.call(-1 , Collections.emptyList());
                }
            });
        });
    }

    /**
     * Called at the top of SDK-backed methods so callers need not initialise first; it falls back
     * to the global app instance as the context.
     */
    private static void checkSdkInit(){
        if(!sInit){
            initSdk(SmartHomeApp.getApp());
        }
    }


    /**
     * Deletes each id from the SDK database on the IOSingle worker and reports success on the main
     * thread.
     */
    public static void deleteRemotes(List<String> remoteIds , Action1<Boolean> action){
        LogUtil.i(TAG , "start deleteRemotes. remoteIds = " + remoteIds);

        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {

            if(remoteIds != null && !remoteIds.isEmpty()){
                try{
                    // Deletion stops at the first id that throws. Ids already deleted stay
                    // deleted, and the action then receives false.
                    remoteIds.forEach(s -> DataBaseManager.getInstance().deleteRemoteById(s));
                    if(action != null){
                        mainHandler.post(() -> {
                            action.call(true);
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(action != null){
                        mainHandler.post(() -> {
                            action.call(false);
                        });
                    }
                }
            }

        }, throwable -> {
            LogUtil.e(TAG ,throwable);
            mainHandler.post(() -> {
                if(action != null){
                    action.call(false);
                }
            });
        });
    }

    /**
     * Downloads one remote by id and replaces any stored copy. Unlike most methods here, the
     * action is called directly from the SDK callback or the error handler rather than posted to
     * mainHandler, so callers that need the main thread must post it themselves, as
     * loadIrRemoteById does.
     */
    public static void downloadRemote(String remoteId , Action2<Integer, Remote> action){
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            sClient.download_remote(remoteId, (integer12, remote) -> {

                if(remote != null){
                    // The old record is deleted before saving, so the database ends up with
                    // exactly the freshly downloaded version.
                    DataBaseManager.getInstance().deleteRemote(remote);
                    DataBaseManager.getInstance().saveRemote(remote);
                }

                if(action != null){
                    action.call(integer12 , remote);
                }

            });
        }, throwable -> {
            LogUtil.e(TAG ,throwable);
            if(action != null){
                action.call(-1 , null);
            }
        });
    }



    /**
     * 根据每个遥控器的具体状态将命令转为具体数据发送
     *
     * @param remote 被发送命令的遥控器
     * @param key    具体某个按钮
     */
    public static void emitKeyCommand(Remote remote, Key key) {
        // Passes null temperature and mode, so the call ends in the six-argument overload with a
        // time limit of 60 and no extra parameters.
        emitKeyCommand(remote, key, null, null);
    }

    /**
     * Sends the key once on the IO worker with the sender's test flag set and no air-conditioner
     * temperature or mode. Errors are only logged, and no result is reported back.
     */
    public static void emitKeyTestCommand(final Remote remote, final Key key) {
        LogUtil.i(TAG, "emitKeyTestCommand: remote id=" + remote.getId() + ", key type=" + key.getType());
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IO.GET).subscribe(integer -> {
            MzInfraredSender sender = new MzInfraredSender(sContext, 60, null);
            sender.send(remote, key, true,  null ,  null);
        }, throwable -> {
            LogUtil.e(TAG, throwable);
        });
    }

    /**
     * The match flag picks between the SDK's default exactMatchRemotes overload and the one called
     * with false. Both share one callback that forwards the code and remotes to the main thread.
     * If the worker fails, nothing is reported.
     */
    public static void exactMatchRemotes(MatchPage matchPage, boolean match, Action2<Integer, List<Remote>> action) {
        checkSdkInit();
        IRemoteClient.CallbackOnMatchDone callback = (code, remotes) ->
                mainHandler.post(() -> {
                    if (action != null) {
                        action.call(code, remotes);
                    }
                });
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            if (match) {
                sClient.exactMatchRemotes(matchPage, callback);
            } else {
                sClient.exactMatchRemotes(matchPage, false, callback);
            }
        }, throwable -> {
            LogUtil.e(TAG, throwable);
        });
    }

    /**
     * First asks the SDK to load its brand list, then filters it by appliance type inside that
     * callback, so the filter runs only after loading finishes. The result is copied into a new
     * ArrayList, or replaced by an empty list when the SDK returns null. The code passed on is the
     * one from load_brands.
     */
    public static void fetchBrandList(int applianceType,
                                      Action2<Integer, List<Brand>> action) {
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            sClient.load_brands((type, brands) -> {
                List<Brand> brandsOfType = sClient.getBrandByType(applianceType, null);
                mainHandler.post(() -> {
                    if (action != null) {
                        action.call(type, brandsOfType == null ? Collections.emptyList() : new ArrayList<>(brandsOfType));
                    }
                });
            });
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (action != null) {
                    action.call(-1, Collections.emptyList());
                }
            });
        });
    }

    /**
     * 空调状态需要使用观察者，在主线程监听
     *
     * @param remote   选中的空调遥控器
     */
    public static void getAirRemoteState(Remote remote, Action1<AirRemoteState> consumer) {
        // Reads the remote's stored air-conditioner state with a fresh InfraredFetcher on the IO
        // worker. The consumer receives that state on the main thread, or null if the work throws.
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IO.GET).subscribe(integer -> {
            InfraredFetcher fetcher = new InfraredFetcher(sContext);
            AirRemoteState status = fetcher.getAirRemoteStatus(remote);
            mainHandler.post(() -> {
                if (consumer != null) {
                    consumer.call(status);
                }
            });
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (consumer != null) {
                    consumer.call(null);
                }
            });
        });
    }

    /**
     * Builds the search page used by searchRemote. A positive brand id searches by brand and
     * clears the keyword, and anything else searches by keyword with brand id 0.
     */
    @NonNull
    private static Page getPage(int applianceType, String matchPage, long brandId) {
        Page page = new Page();
        page.setAppliance_type(applianceType);

        // For example, brandId 12 gives brand 12 with a null keyword, while brandId 0 or -1 gives
        // brand 0 with matchPage as the keyword.
        if (brandId > 0) {
            page.setBrand_id(brandId);
            page.setKeyword(null);
        } else {
            page.setBrand_id(0L);
            page.setKeyword(matchPage);
        }
        // The page always carries the SDK's current language code.
        page.setLang(LanguageUtils.getLang());
        return page;
    }

    /**
     * 根据城市和运营商加载对应的遥控器列表，全部运营商加载完成后回调
     *
     * @param city     主要用来传递城市名字和城市ID
     */
    public static void getRemoteByTvProvider(City city,
                                             List<TvProvider> tvProviders, Action1<List<CityProviderRemote>> actionOn) {
        // A null city returns at once without calling actionOn. Providers are loaded one after
        // another through a fresh TvClient on the IOSingle worker.
        checkSdkInit();
        if (city == null) {
            return;
        }

        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            TvClient tvClient = new TvClient(sContext);
            // All provider callbacks append to this one list, so the list handed to actionOn holds
            // every result gathered by then.
            List<CityProviderRemote> cityProviderRemotes = new ArrayList<>();
            for (int i = 0; i < tvProviders.size(); i++) {
                int index = tvProviders.get(i).getId();
                // Only the callback for the final provider in the list posts the accumulated
                // remotes to actionOn. The earlier providers' callbacks just add to the list.
                boolean lastOne = i == tvProviders.size() - 1;
                tvClient.load_provider_remotes(city.getCity_id(), index,
                        (__, cityProviderRemote) -> {
                            if (cityProviderRemote != null) {
                                cityProviderRemotes.addAll(cityProviderRemote);
                            }
                            if (lastOne && actionOn != null) {
                                mainHandler.post(() -> actionOn.call(cityProviderRemotes));
                            }
                        });
            }
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (actionOn != null) {
                    actionOn.call(Collections.emptyList());
                }
            });
        });
    }

    /**
     * 通过城市名称查询出城市对应运营商
     *
     * @param city     城市的名字
     */
    public static void getTvProviderByCity(String city, Action2<City, List<TvProvider>> actionOn) {
        // Looks up the city by name in the SDK database on the IOSingle worker and posts the city
        // together with its providers. If the work throws, both arguments are null.
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            City foundCity = DataBaseManager.getInstance().getCityByName(city);
            if (foundCity != null) {
                DataBaseManager.getInstance().getProvidersFromCity(440400);
                List<TvProvider> tvProviders =
                        DataBaseManager.getInstance().getProvidersFromCity(foundCity.getCity_id());
                if (actionOn != null) {
                    mainHandler.post(() -> {
                        actionOn.call(foundCity, tvProviders);
                    });
                }
            }
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (actionOn != null) {
                    actionOn.call(null, null);
                }
            });
        });
    }

    /**
     * Asks Android's ConsumerIrManager whether the phone has an IR emitter. It answers false when
     * the service is absent or the query throws.
     */
    public static boolean hasIrEmitter(@NonNull Context context) {
        try {
            ConsumerIrManager manager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
            if (manager != null) {
                return manager.hasIrEmitter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets up the SDK services, the key resources and the shared client, using the application
     * context so the static field holds no Activity.
     */
    public static void initSdk(Context context) {
        if (sInit) {
            return;
        }
        // The flag is set before any setup runs, so a second call that arrives while setup is in
        // progress returns early as well.
        sInit = true;
        LogUtil.i(TAG, "init ir sdk ...");
        sContext = context.getApplicationContext();
        TiqiaaService.init(sContext, APP_KEY);

        IrRemoteKeyResource.init(sContext);
        if (sClient == null) {
            sClient = new RemoteClient(sContext);
            // Starts a brand load with an empty callback, so the brand data begins loading before
            // any later fetchBrandList call.
            sClient.load_brands((integer, brands) -> {
            });
        }
    }


    /**
     * Reads every stored remote from the SDK database on the IOSingle worker and posts the list. A
     * null result becomes a new empty list, and an exception becomes an empty list.
     */
    public static void loadAllIrRemote(Action1<List<Remote>> actionOn){
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            final List<Remote>  remotes = DataBaseManager.getInstance().getAllRemotes();
            if (actionOn != null) {
                mainHandler.post(() -> {
                    actionOn.call(remotes == null ? new ArrayList<>() : remotes);
                });
            }
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (actionOn != null) {
                    actionOn.call(Collections.emptyList());
                }
            });
        });
    }


    /**
     * 本地加载遥控器，没有再去云端请求数据
     */
    public static void loadIrRemoteById(String remoteId,@Nullable Action1<Integer> onNetWorkException , Action1<com.tiqiaa.remote.entity.Remote> remoteAction){
        // Serves a remote from the local database when present. Otherwise it falls back to
        // downloadRemote, which also stores the downloaded copy for next time.
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            final com.tiqiaa.remote.entity.Remote remote = DataBaseManager.getInstance().getRemoteById(remoteId);
            if(remote == null){
                // When nothing is stored locally, onNetWorkException is posted with 1 before the
                // download starts. This lets the caller react to the network fallback ahead of the
                // result.
                mainHandler.post(() -> {
                    if(onNetWorkException != null){
                        onNetWorkException.call(1);
                    }
                });
                // The downloaded remote is posted to the main thread here. On a download failure
                // it is null, because downloadRemote reports null in that case.
                downloadRemote(remoteId , (integer1, remote1) -> {
                    if(remoteAction != null){
                        mainHandler.post(() -> {
                            remoteAction.call(remote1);
                        });
                    }
                });
            }else {
                if(remoteAction != null){
                    mainHandler.post(() -> {
                        remoteAction.call(remote);
                    });
                }
            }
        }, throwable -> {
            LogUtil.e(TAG, throwable);
            mainHandler.post(() -> {
                if (remoteAction != null) {
                    remoteAction.call(null);
                }
            });
        });
    }


    /**
     * Runs the official search and the DIY search with the same page. It reports once, after both
     * have returned, with their combined remotes.
     */
    public static void searchRemote(int applianceType, String matchPage, final long brandId,
                                    final Action2<Integer, List<Remote>> action) {

        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {

            Page page = getPage(applianceType, matchPage, brandId);

            // Starts false. The first search callback flips it and returns, and the second finds
            // it already true and posts the merged list. The code passed to action is whichever
            // search finished second.
            AtomicBoolean reply = new AtomicBoolean();
            // Both callbacks run as separate IO tasks and may add at the same time, so the list is
            // synchronized.
            List<Remote> remotes = Collections.synchronizedList(new ArrayList<>());
            sClient.searchOfficial(page, (officialCode, officeRemote) ->
                    Observable.just(0).observeOn(WorkerScheduler.IO.GET)
                            .subscribe(integer1 -> {
                                if (officeRemote != null) {
                                    remotes.addAll(officeRemote);
                                }
                                if (!reply.getAndSet(true)) {
                                    return;
                                }
                                mainHandler.post(() -> {
                                    if (action != null) {
                                        action.call(officialCode, remotes);
                                    }
                                });
                            }));

            sClient.searchDiy(page, (diyCode, diyRemote) ->
                    Observable.just(0).observeOn(WorkerScheduler.IO.GET)
                            .subscribe(__ -> {
                                if (diyRemote != null) {
                                    remotes.addAll(diyRemote);
                                }
                                if (!reply.getAndSet(true)) {
                                    return;
                                }
                                mainHandler.post(() -> {
                                    if (action != null) {
                                        action.call(diyCode, remotes);
                                    }
                                });
                            }));
        });
    }

    /**
     * 将遥控器和遥控器中的按钮转化为 IR 数据发送
     *
     * @param remote 遥控器，用于获得制作遥控器数据
     * @param key    遥控器中的按钮。用于获得制作遥控器的按钮
     * @param temp   空调遥控器的温度,不填为 null
     * @param mode   空调遥控器的模式,不填为 null
     * @param iotId  发送红外数据的IOT设备ID
     * @param iriot  用于查询红外设备信息的设备ID
     */
    public static void sendKeyCommand(final com.tiqiaa.remote.entity.Remote remote,
                                      final Key key,
                                      @Nullable AirTemp temp,
                                      @Nullable AirMode mode,
                                      String iotId, @Nullable String iriot, int timeLimit, Object exParams) {

        // Unlike emitKeyCommand, this runs on the caller's thread. It builds frequency/data pairs
        // for every infrared frame and then sends them through the IoT device resolved from iriot.
        checkSdkInit();
        List<IrControlParam> irControlParams = new ArrayList<>();
        MzInfraredSender sender = new MzInfraredSender(sContext, timeLimit, exParams);
        // The sender expands the key, plus the temperature and mode when given, into a list of
        // infrared frames.
        List<Infrared> infrareds = sender.getIrList(remote, key, temp, mode);

        infrareds.forEach(infrared -> {
            int freq = infrared.getFreq();
            // Converts each frame into an int array. Frames that yield null are skipped and add no
            // parameter.
            int[] data = IrDnaSdkHelper.getIrCode(infrared.getFreq(), infrared.getData());
            LogUtil.w(TAG, "send....###..解析出的红外数据..data = " + Arrays.toString(data));
            if (data != null) {

                //为0时默认给38000
                if (freq == 0) {
                    // A zero frequency is sent as 38000, so the parameter string becomes "38000".
                    freq = 38000;
                }

                // Out-of-range frequencies are only logged and are still sent. For example, 40000
                // logs a warning and is sent as "40000".
                if (freq < 36000 || freq > 38000) {
                    LogUtil.w(TAG, "send ir freq is out of rang!");
                }

                // The int array is turned into bytes by IrRemoteManager and then Base64-encoded
                // into the text payload.
                String irData = Base64Util.encode(IrRemoteManager.getIrBytes(data));
                irControlParams.add(new IrControlParam(String.valueOf(freq), irData));
            }
        });

        // When every frame converted to null, nothing is sent and no error is shown.
        if (irControlParams.isEmpty()) {
            LogUtil.w(TAG, "empty params!");
            return;
        }

        // The device info for iriot supplies a second device id. If no info comes back, that id is
        // null. A failed send shows the generic operation-error toast.
        DeviceManager.getDeviceInfo(iriot, deviceInfo -> {
            IrRemoteManager.sendIrData(iotId, deviceInfo == null ? null : deviceInfo.iotDeviceId,
                    irControlParams, aBoolean -> {
                        if (!aBoolean) {
                            ToastUtils.showToast(sContext, StringUtil.getString(R.string.operate_error));
                        }
                    });
        });
    }

    /**
     * Follows the same conversion as sendKeyCommand but uses the sender's test frame list with a
     * time limit of 60. It sends with no second device id, and it also shows the error toast when
     * no frame could be converted.
     */
    public static void sendKeyTestCommand(com.tiqiaa.remote.entity.Remote remote,
                                          Key key, String iotId) {

        checkSdkInit();
        List<IrControlParam> irControlParams = new ArrayList<>();
        MzInfraredSender sender = new MzInfraredSender(sContext, 60, null);
        List<Infrared> infrareds = sender.getIrTestList(remote, key);

        infrareds.forEach(infrared -> {
            int freq = infrared.getFreq();
            int[] data = IrDnaSdkHelper.getIrCode(infrared.getFreq(), infrared.getData());
            LogUtil.w(TAG, "send....###..解析出的红外数据..data = " + Arrays.toString(data));
            if (data != null) {

                //为0时默认给38000
                if (freq == 0) {
                    freq = 38000;
                }

                if (freq < 36000 || freq > 38000) {
                    LogUtil.w(TAG, "send ir freq is out of rang!");
                }

                String irData = Base64Util.encode(IrRemoteManager.getIrBytes(data));
                irControlParams.add(new IrControlParam(String.valueOf(freq), irData));
            }
        });

        if (irControlParams.isEmpty()) {
            LogUtil.w(TAG, "test empty params!");
            ToastUtils.showToast(sContext, StringUtil.getString(R.string.operate_error));
            return;
        }

        IrRemoteManager.sendIrData(iotId, null,
                irControlParams, aBoolean -> {
                    if (!aBoolean) {
                        ToastUtils.showToast(sContext, StringUtil.getString(R.string.operate_error));
                    }
                });
    }

    /**
     * True only for appliance types 1 and 6; every other value returns false.
     */
    public static boolean shouldAskMatchPower(int applianceType) {
        return applianceType == 1
                || applianceType == 6;
    }

    /**
     * 判断本机是否有红外发射器且支持自动登录
     */
    public static boolean supportMzIr(@NonNull Context context) {
        return hasIrEmitter(context) && SysAuthHelper.supportAutoLogin(context);
    }

    /**
     * 将遥控器和遥控器中的按钮转化为 IR 数据发送。
     */
    public static void emitKeyCommand(final com.tiqiaa.remote.entity.Remote remote,
                                      final Key key,
                                      @Nullable AirTemp airTemp,
                                      @Nullable AirMode airMode) {
        // Fills in the default time limit of 60 seconds.
        emitKeyCommand(remote, key, airTemp, airMode, 60);
    }

    public static void emitKeyCommand(final com.tiqiaa.remote.entity.Remote remote,
                                      final Key key,
                                      @Nullable AirTemp airTemp,
                                      @Nullable AirMode airMode, int timeLimit) {
        // Adds null extra parameters for callers that only set a time limit.
        emitKeyCommand(remote, key, airTemp, airMode, timeLimit, null);
    }

    public static void emitKeyCommand(final com.tiqiaa.remote.entity.Remote remote,
                                      final Key key,
                                      @Nullable AirTemp airTemp,
                                      @Nullable AirMode airMode, int timeLimit, Object exParams) {
        // Every emitKeyCommand overload ends here. The key is sent on the IO worker with a new
        // MzInfraredSender per call, and the test flag is false. Failures are only logged, and the
        // caller gets no result.
        LogUtil.i(TAG, "emitKeyCommand: remote id=" + remote.getId() + ", key type=" + key.getType()
                + ", AirTemp temp = " + airTemp + ", AirMode mode = " + airMode + ", timeLimit = " + timeLimit +
                ", ex params = " + exParams);
        checkSdkInit();
        Observable.just(0).observeOn(WorkerScheduler.IO.GET).subscribe(integer -> {
            MzInfraredSender sender = new MzInfraredSender(sContext, timeLimit, exParams);
            sender.send(remote, key, false, airTemp, airMode);
        }, throwable -> {
            LogUtil.e(TAG, throwable);
        });
    }

}
