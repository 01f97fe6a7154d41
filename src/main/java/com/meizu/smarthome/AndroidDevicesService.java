/*
 * Exposes the app's lights and outlets to the Android device controls system. Both publisher
 * factories hand back a single-use ControlPublisher. On subscribe, it wraps the system's
 * subscriber in a ControlSubscriber, which posts every callback onto WorkerScheduler.Single.GET,
 * and gives it a DeviceSubscription. Each request() loads device info from DeviceManager, filters
 * it, loads one icon per chosen device, and emits a Control per icon before completing. Toggles
 * from the system come back through performControlAction and become DeviceManager switch commands.
 * The static sApp set in onCreate is the Context that deviceToControl uses for intents and
 * strings.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.controls.Control;
import android.service.controls.ControlsProviderService;
import android.service.controls.DeviceTypes;
import android.service.controls.actions.BooleanAction;
import android.service.controls.actions.ControlAction;
import android.service.controls.templates.ControlButton;
import android.service.controls.templates.ControlTemplate;
import android.service.controls.templates.ToggleTemplate;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.manager.DeviceIconLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

@SuppressLint("LogNotTimber")
@RequiresApi(api = Build.VERSION_CODES.R)
public class AndroidDevicesService extends ControlsProviderService {
    private static final String TAG = "SM_AndroidDevicesService";

    /**
     * Set in onCreate and read by deviceToControl, so controls can only be built once the service
     * has been created.
     */
    private static Application sApp = null;

    /**
     * Builds the Control published for one device, with the device ID as the control ID.
     * availableDevices selects a stateless control; otherwise it builds a stateful on/off toggle.
     * Either way, tapping opens QuickDeviceDetailActivity for that device.
     */
    private static Control deviceToControl(@NonNull DeviceInfo deviceInfo, boolean availableDevices, Icon icon) {
        LogUtil.i(TAG, "deviceToControl: " + deviceInfo.deviceId + "-" + deviceInfo.deviceName);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is used there;
        // on API 30 FLAG_UPDATE_CURRENT is used instead.
        int pendingIntentFlag = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // The all-available listing only needs title, room, icon and type, so no template or
        // status is attached in that case.
        if (availableDevices) {
            // 添加可用设备
            Intent actionIntent = QuickDeviceDetailActivity.makeIntent(sApp, deviceInfo.deviceId, deviceInfo.deviceModel);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            sApp, 0, actionIntent,
                            pendingIntentFlag);

            return new Control.StatelessBuilder(deviceInfo.deviceId, pendingIntent)
                    .setTitle(deviceInfo.deviceName)
                    .setSubtitle(deviceInfo.room)
                    .setCustomIcon(icon)
                    .setDeviceType(DeviceTypes.TYPE_LIGHT)
                    .build();
        }

        Intent actionIntent = QuickDeviceDetailActivity.makeIntent(sApp, deviceInfo.deviceId, deviceInfo.deviceModel);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        sApp,
                        0,
                        actionIntent,
                        pendingIntentFlag);

        // The toggle template gets its own ID derived from the device ID, e.g. device "abc" gives
        // "tt_abc".
        String templateId = "tt_" + deviceInfo.deviceId;
        Control.StatefulBuilder builder = new Control.StatefulBuilder(deviceInfo.deviceId, pendingIntent);
        // status is dereferenced without a check; onDevicesLoaded only publishes devices whose
        // status is non-null.
        boolean switchOn = deviceInfo.status.switchOn;

        // The button's checked state mirrors the current switch state, and its label names the
        // opposite action: "power off" while on, "power on" while off.
        ControlButton button = new ControlButton(switchOn,
                sApp.getString(switchOn ? R.string.device_to_power_off : R.string.device_to_power_on));
        ToggleTemplate template = new ToggleTemplate(templateId, button);
        // A disconnected device is shown as STATUS_DISABLED with offline text; a connected one is
        // STATUS_OK with online text.
        return builder.setControlTemplate(template).setTitle(deviceInfo.deviceName).setSubtitle(deviceInfo.room)
                .setCustomIcon(icon)
                .setDeviceType(DeviceTypes.TYPE_LIGHT).setStatus(deviceInfo.status.connectState ? Control.STATUS_OK : Control.STATUS_DISABLED)
                .setStatusText(sApp.getString(deviceInfo.status.connectState ? R.string.device_is_online : R.string.device_is_offline))
                .build();
    }

    // 转换为调试时常见的 Control#toString 文本信息
    private static String stringOfControl(Control control) {
        // Only a ToggleTemplate contributes its checked flag to the text; any other template
        // prints as empty braces.
        ControlTemplate controlTemplate = control.getControlTemplate();
        String toggleTemplate;
        if (controlTemplate instanceof ToggleTemplate) {
            toggleTemplate = String.valueOf(((ToggleTemplate) controlTemplate).isChecked());
        } else {
            toggleTemplate = "";
        }
        return "Control{id=" + control.getControlId()
                + ", title=" + control.getTitle() + ", subTitle=" + control.getSubtitle()
                + ", status=" + control.getStatusText() + ", type=" + control.getDeviceType()
                + ", template=" + controlTemplate.getClass().getSimpleName() + "{" + toggleTemplate + "}}";
    }

    // 如果希望通过设备ID集合获取到控件,则设备ID必须与控件ID保持一致
    @NonNull
    @Override
    public Flow.Publisher<Control> createPublisherFor(@NonNull List<String> deviceIds) {
        // The stateful controls built here use each device ID as their control ID, which satisfies
        // the rule above.
        Log.i(TAG, "createPublisherFor: " + deviceIds);
        return new ControlPublisher(deviceIds, false);
    }

    @NonNull
    @Override
    public Flow.Publisher<Control> createPublisherForAllAvailable() {
        Log.i(TAG, "createPublisherForAllAvailable");
        // A null ID list makes DeviceSubscription ask DeviceManager for all devices. true selects
        // stateless controls filtered to online devices.
        return new ControlPublisher(null, true);
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so sApp is ready before any publisher can be requested.
        sApp = getApplication();
        super.onCreate();
    }

    @Override
    public void onRebind(Intent intent){
        Log.w(TAG, "onRebind: " + intent);
        // Re-runs onBind with the rebinding intent. The binder it returns is not used here.
        onBind(intent);
    }

    @Override
    public void performControlAction(@NonNull String deviceId, @NonNull ControlAction action, @NonNull Consumer<Integer> consumer) {
        // Only boolean actions from the toggle template are handled. Other action types are just
        // logged.
        if (action.getActionType() == ControlAction.TYPE_BOOLEAN) {
            // 目前只考虑Toggle情况
            BooleanAction booleanAction = (BooleanAction) action;
            boolean newState = booleanAction.getNewState();
            Log.i(TAG, "performControlAction. Set " + deviceId + " to " + newState);

            // A result code of 0 counts as success; any other value is reported to the system as
            // RESPONSE_FAIL.
            DeviceManager.setDeviceSwitchStatus(TAG, deviceId, newState, new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    // 通知控制操作的结果
                    boolean success = integer == 0;
                    Log.i(TAG, "performControlAction. " + (success ? "Succeed" : "Failed") + " to set " +
                            deviceId + " to " + newState);
                    consumer.accept(success ? ControlAction.RESPONSE_OK : ControlAction.RESPONSE_FAIL);
                }
            });
        } else {
            Log.w(TAG, "performControlAction. Set " + deviceId + " with error ActionType=" +
                    action.getClass().getSimpleName());
        }
    }

    /**
     * Can be subscribed once. A second subscribe gets onError(IllegalStateException) without a
     * preceding onSubscribe.
     */
    private static class ControlPublisher implements Flow.Publisher<Control> {
        private boolean subscribed;

        private final List<String> deviceIds;
        private final boolean allAvailable;

        ControlPublisher(List<String> deviceIds, boolean allAvailable) {
            this.deviceIds = deviceIds;
            this.allAvailable = allAvailable;
        }

        @Override
        public void subscribe(Flow.Subscriber<? super Control> subscriber) {
            // The wrapper is created even on the error path, so the rejection is also delivered on
            // the worker thread.
            ControlSubscriber controlSubscriber = new ControlSubscriber(subscriber);

            if (subscribed) {
                Log.i(TAG, "subscribe. Can't subscribed two times!");
                controlSubscriber.onError(new IllegalStateException());
            } else {
                Log.i(TAG, "subscribe.");
                subscribed = true;
                controlSubscriber.onSubscribe(new DeviceSubscription(
                        controlSubscriber, this.deviceIds, this.allAvailable));
            }
        }
    }

    /**
     * 封装转发 onNext, onComplete, onError, onSubscribe 的调用,
     * 并将其切换到 WorkerScheduler.Single.GET 线程上执行.
     */
    private static class ControlSubscriber implements Flow.Subscriber<Control> {
        /**
         * The system's subscriber. It is only reached through the emit* methods, each of which
         * logs before forwarding.
         */
        private final Flow.Subscriber<? super Control> downstream;

        public ControlSubscriber(Flow.Subscriber<? super Control> downstream) {
            this.downstream = downstream;
        }

        /**
         * Hook invoked by DeviceSubscription.cancel; it currently does nothing.
         */
        void onCancelled() {
        }

        private void emitComplete() {
            Log.d(TAG, "onComplete");
            downstream.onComplete();
        }

        private void emitError(Throwable e) {
            Log.d(TAG, "onError");
            downstream.onError(e);
        }

        private void emitNext(Control control) {
            Log.i(TAG, "onNext. " + stringOfControl(control));
            downstream.onNext(control);
        }

        private void emitSubscribe(Flow.Subscription subscription) {
            Log.d(TAG, "onSubscribe");
            downstream.onSubscribe(subscription);
        }

        /**
         * The emitted integer is only a carrier from Observable.just and is ignored.
         */
        private static void callAction(Action0 action0, Integer integer) {
            action0.call();
        }

        private static void logError(Throwable throwable) {
            Log.i(TAG, "" + throwable.getMessage());
        }

        private void dispatch(Action0 process) {
            // Observable.just(0) emits once; observeOn moves that emission, and with it the
            // action, onto WorkerScheduler.Single.GET. Failures are only logged by message and
            // never reach the downstream subscriber.
            Observable.just(0).observeOn(WorkerScheduler.Single.GET).subscribe(integer -> {
                callAction(process, integer);
            }, error -> {
                logError(error);
            });
        }

        @Override
        public void onNext(Control item) {
            // 这里使用rxjava的dispatch抛向 Single.GET的线程
            dispatch(() -> {
                emitNext(item);
            });
        }

        @Override
        public void onComplete() {
            dispatch(() -> {
                emitComplete();
            });
        }

        @Override
        public void onError(Throwable throwable) {
            dispatch(() -> {
                emitError(throwable);
            });
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            dispatch(() -> {
                emitSubscribe(subscription);
            });
        }
    }

    /**
     * Serves demand for one subscriber. Across repeated request calls it keeps publishing devices
     * not yet sent until none remain, then completes.
     */
    private static class DeviceSubscription implements Flow.Subscription {

        private final ControlSubscriber subscriber;

        // 记录已经发布的设备ID, 不需要从控制中心添加第二次
        private final List<String> publishedIds = new ArrayList<>();

        /**
         * Written by cancel and the synchronized callbacks, and read unsynchronized in request,
         * hence volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean completed;

        private final List<String> deviceIds;
        private final boolean allAvailable;

        DeviceSubscription(ControlSubscriber subscriber, List<String> deviceIds, boolean allAvailable) {
            this.subscriber = subscriber;
            this.deviceIds = deviceIds;
            this.allAvailable = allAvailable;
        }

        @Override
        public void cancel() {
            // 标记为已取消
            cancelled = true;
            subscriber.onCancelled();
        }

        @Override
        public void request(long count) {
            // Non-positive counts, and requests after completion or cancellation, are only logged;
            // no device load starts.
            if (count > 0 && !completed && !cancelled) {
                final List<String> requestIds = deviceIds;
                final Action1<List<DeviceInfo>> receiver = new Action1<List<DeviceInfo>>() {
                    @Override
                    public void call(List<DeviceInfo> devices) {
                        onDevicesLoaded(count, requestIds, devices);
                    }
                };
                // A null list comes from createPublisherForAllAvailable and means every device.
                if (requestIds != null ) {
                    DeviceManager.getDeviceInfoList(requestIds, receiver);
                } else {
                    DeviceManager.getAllDevices(receiver);
                }
            } else {
                Log.w(TAG, "DevicesSubscription.request(" + count + "). Params are NOT valid." +
                        ", mComplete=" + completed +
                        ", mCancel=" + cancelled);
            }
        }

        /**
         * Synchronized so icon callbacks and onDevicesLoaded update state and emit one at a time.
         * finishedCount is shared by all icons of one batch. Completion fires on the last icon
         * only when the batch did not leave devices unsent. For example, a batch of 3 with hasMore
         * false completes after the third icon. With hasMore true, the subscription stays open for
         * the next request.
         */
        private synchronized void onIconLoaded(DeviceInfo info, AtomicInteger finishedCount,
                                  ArrayList<DeviceInfo> toPublishDevices, boolean hasMore, Icon icon) {
            if (cancelled || completed) {
                Log.w(TAG, "loadIcon done while error state!!" +
                        " mComplete=" + completed + ", mCancel=" + cancelled);
            } else {
                // 单个设备图标加载完成
                subscriber.onNext(deviceToControl(info, allAvailable, icon));
                // 完整加载到设备图标后,若未在onDevicesLoaded设置hasMore,低于上限,自动完成
                if (finishedCount.incrementAndGet() == toPublishDevices.size() && !hasMore) {
                    completed = true;
                    subscriber.onComplete();
                }
            }
        }

        /**
         * Picks up to count new devices from the loaded list and starts their icon loads. A device
         * qualifies when it is a light or outlet, has a non-null status, and has not been
         * published before. In all-available mode it must also be connected; explicit ID requests
         * include offline devices. For example, with count 2 and five qualifying devices, the
         * first two are taken and the third sets hasMore and stops the scan.
         */
        private synchronized void onDevicesLoaded(long count, List<String> requestIds, List<DeviceInfo> devices) {
            if (completed || cancelled) {
                Log.w(TAG, "DevicesSubscription.request(" + count + "). " +
                        "GetDeviceInfos callback when finished!" +
                        ", mComplete=" + completed + ", mCancel=" + cancelled);
            } else {
                ArrayList<DeviceInfo> toPublishDevices = new ArrayList<>();
                boolean hasMore = false;
                for (DeviceInfo deviceInfo : devices) {
                    // 分别对设备数据[灯和插座]进行过滤,加载图标,然后通知系统
                    if (DeviceCategoryManager.isLight(deviceInfo.deviceModel) ||
                            DeviceCategoryManager.isOutlet(deviceInfo.deviceModel)) {
                        if (deviceInfo.status != null &&
                                (deviceInfo.status.connectState || !allAvailable)
                                        // 判断是否已经添加过
                                        && !publishedIds.contains(deviceInfo.deviceId)) {
                            if (toPublishDevices.size() < count) {
                                toPublishDevices.add(deviceInfo);
                                // IDs are recorded when chosen, not when emitted, so a later
                                // request cannot pick the same device while its icon is still
                                // loading.
                                publishedIds.add(deviceInfo.deviceId);
                            } else {
                                hasMore = true;
                                break;
                            }
                        }
                    }
                }
                Log.i(TAG, "request " + count + ", toPublishDevices=" +
                        DeviceManager.stringOfDeviceList(toPublishDevices) +
                        ", hasMore=" + hasMore +
                        ", totalRequestCount=" + (requestIds != null ? requestIds.size() : "unlimited") +
                        ", totalValidCount=" + devices.size() +
                        ", publishedCount=" + publishedIds.size());
                AtomicInteger finishedCount = new AtomicInteger();
                // Copied to an effectively final local so the icon callbacks can capture it.
                final boolean hasMoreDevices = hasMore;
                for (DeviceInfo deviceInfo : toPublishDevices) {
                    DeviceIconLoader.loadIcon(deviceInfo, new Action1<Icon>() {
                        @Override
                        public void call(Icon icon) {
                            onIconLoaded(deviceInfo, finishedCount, toPublishDevices, hasMoreDevices, icon);
                        }
                    });
                }
                // 没有更多设备且没有要发布的设备时,直接完成
                if (!hasMore && toPublishDevices.size() <= 0) {
                    completed = true;
                    subscriber.onComplete();
                }
            }
        }
    }


}
