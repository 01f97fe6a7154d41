/*
 * Fetches the remote notification list and keeps only notices updated after the time the user last
 * hid the bar. It publishes them through two state flows for a notice bar: the list, and the index
 * of the notice shown. Visibility, the last hidden timestamp, the last shown notice id and the
 * owning user id are kept in KvUtil, so they survive restarts, and reset clears them when the
 * signed-in user changes. With more than one notice, a 5-second Rx interval advances the index in
 * a loop. Network results and timer ticks are observed on the main thread, where the cache and the
 * flows change.
 */
package com.meizu.smarthome.repository

import com.meizu.smarthome.bean.AppNotification
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.KvUtil
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.WorkerScheduler
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.MutableStateFlow
import rx.Observable
import rx.Subscription

object NoticeRepository {
    private const val TAG = "SM_NoticeRepository"
    private const val KEY_NOTICE_BAR_VISIBLE = "notice_bar_visible"
    private const val KEY_USER_ID = "user_id"
    private const val KET_LAST_NOTIFICATION_TIMESTAMP = "last_notification_timestamp"
    private const val KET_LAST_NOTIFICATION_ID = "last_notification_id"

    /**
     * noticeListFlow is given copies of this list, so each change reaches the bar.
     */
    private val _notificationListCache = mutableListOf<AppNotification>()

    /**
     * Position in noticeListFlow of the notice the bar shows; the timer and showNoticeBar write
     * it.
     */
    val showIndexFlow = MutableStateFlow(0)
    val noticeListFlow = MutableStateFlow(listOf<AppNotification>())

    /**
     * At most one rotation interval is held here; startTimer cancels the previous one first.
     */
    private var _timer: Subscription? = null

    @JvmStatic
    fun load() {
        // An empty biz id does not overwrite the stored owner, so reset can still compare against
        // the last real user.
        val userId = AccountStore.getBizId()
        if (userId.isNotEmpty()) {
            KvUtil.encode(KEY_USER_ID, userId)
        }
        loadRemoteNotification()
    }

    @JvmStatic
    fun reset() {
        val userId = AccountStore.getBizId()
        val lastUserId = KvUtil.decodeString(KEY_USER_ID)
        // A stored id that differs from the current one, including no stored id at all, clears the
        // previous user's bar state.
        if (lastUserId != userId) {
            KvUtil.encode(KEY_USER_ID, userId)
            KvUtil.encode(KEY_NOTICE_BAR_VISIBLE, true)
            // A zero timestamp lets every notice newer than 0 pass the filter again for the new
            // user.
            KvUtil.encode(KET_LAST_NOTIFICATION_TIMESTAMP, 0)
            KvUtil.encode(KET_LAST_NOTIFICATION_ID, 0)
        }
    }

    /**
     * 隐藏通知栏，并记录当前列表中最晚的通知时间
     */
    @JvmStatic
    fun setNoticeBarInvisibleManual() {
        // The bar must show at least one notice here, because maxOf throws NoSuchElementException
        // on an empty list.
        val latestNoticeTimeStamp = noticeListFlow.value.maxOf { it.updateTimeStamp }
        KvUtil.encode(KEY_NOTICE_BAR_VISIBLE, false)
        KvUtil.encode(KET_LAST_NOTIFICATION_TIMESTAMP, latestNoticeTimeStamp)
    }

    @JvmStatic
    fun canShowNoticeBar(): Boolean {
        return KvUtil.decodeBoolean(KEY_NOTICE_BAR_VISIBLE, true)
    }

    private fun loadRemoteNotification() {
        val accessToken = AccountStore.getAccessToken()
        if (accessToken.isNullOrEmpty()) {
            return
        }
        NetRequest.getNotificationList(accessToken)
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                // A null body or list reaches the filter as null, which leaves the cache
                // untouched.
                filerNotificationToShow(it?.notificationList)
            }, {
                LogUtil.i(TAG, "loadRemoteNotification error: ${it?.message}")
            })
    }

    private fun showNoticeBar() {
        if (canShowNoticeBar()) {
            if (_notificationListCache.isEmpty()) {
                noticeListFlow.value = listOf()
                cancelTimer()
            } else {
                // A single notice needs no rotation, so any running timer stops and index 0 is
                // shown.
                val eqNotice = _notificationListCache.size == 1
                if (eqNotice) {
                    KvUtil.encode(KET_LAST_NOTIFICATION_ID, _notificationListCache[0].id)
                    cancelTimer()
                    noticeListFlow.value = _notificationListCache.toList()
                    showIndexFlow.value = 0
                } else {
                    //找到列表中匹配的通知
                    var lastShowId = KvUtil.decodeInt(KET_LAST_NOTIFICATION_ID, 0)
                    var index = 0
                    _notificationListCache.forEach {
                        if (it.id == lastShowId) {
                            lastShowId = it.id
                            index = _notificationListCache.indexOf(it)
                        }
                    }
                    KvUtil.encode(KET_LAST_NOTIFICATION_ID, lastShowId)
                    // The timer starts before the flows update, and its first tick comes 5 s
                    // later.
                    startTimer()
                    noticeListFlow.value = _notificationListCache.toList()
                    showIndexFlow.value = index
                }
            }
        } else {
            noticeListFlow.value = listOf()
            cancelTimer()
        }
    }

    private fun startTimer() {
        cancelTimer()
        // The first tick comes after 5 s, then one every 5 s, counted on the NewThread scheduler
        // and handled on the main thread.
        _timer = Observable.interval(5, 5, TimeUnit.SECONDS, WorkerScheduler.NewThread.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe {
                checkIfNeedNextNotice()
            }
    }

    private fun cancelTimer() {
        _timer?.unsubscribe()
        _timer = null
    }

    private fun checkIfNeedNextNotice() {
        if(_notificationListCache.isEmpty()) {
            return
        }
        var showIndex = showIndexFlow.value
        // Wraps around. With 3 notices, index 2 goes back to 0 and index 0 goes to 1.
        if (showIndex == _notificationListCache.size - 1) {
            showIndex = 0
        } else {
            showIndex += 1
        }
        showIndexFlow.value = showIndex
        // Saving the id of the newly shown notice lets a later showNoticeBar resume at that
        // notice.
        KvUtil.encode(KET_LAST_NOTIFICATION_ID, _notificationListCache[showIndex].id)
    }

    private fun filerNotificationToShow(list: List<AppNotification>?) {
        //获取上一次展示的最晚的通知
        val lastNoticeTimeStamp = KvUtil.decodeLong(KET_LAST_NOTIFICATION_TIMESTAMP, 0L)
        LogUtil.i(TAG, "lastNoticeTimeStamp=$lastNoticeTimeStamp")
        // A null list skips the clear, so the previous cache stays in use.
        list?.let {
            _notificationListCache.clear()
            for (notice in it) {
                // The comparison is strict. If the bar was hidden at time 1000, a notice updated
                // at 1000 is dropped and one updated at 1001 is kept.
                if (notice.updateTimeStamp > lastNoticeTimeStamp) {
                    _notificationListCache.add(notice)
                    LogUtil.i(TAG, "notification is $notice, time = ${notice.updateTimeStamp}")
                }
            }
            noticeListFlow.value = _notificationListCache.toList()
        }
        if (_notificationListCache.isEmpty()) {
            //没有通知，不用显示
            KvUtil.encode(KEY_NOTICE_BAR_VISIBLE, false)
        } else {
            // Every cached notice is newer than the last hidden time, so a bar the user hid comes
            // back when newer notices arrive.
            KvUtil.encode(KEY_NOTICE_BAR_VISIBLE, true)
            noticeListFlow.value = _notificationListCache.toList()
            showNoticeBar()
        }
    }
}
