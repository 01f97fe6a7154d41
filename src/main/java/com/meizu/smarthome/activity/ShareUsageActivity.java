/*
 * Displays how many days the user has used the app, with name and avatar, and shares a rendered
 * picture of that card. onCreate reads the user bean and day count, fills the on-screen views,
 * then starts preLoadSharePicture. On an IO thread, that method either finds the saved picture
 * still current or renders an off-screen copy of the card into a bitmap file. mPreLoadStatus and
 * mSharingImg are shared by that background work, its main-thread callbacks and onShareClick. A
 * share tapped while rendering is parked and resumed by the success callback, which then sends the
 * saved file through a chooser.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.Md5Util;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.Observable;

@SuppressLint("LogNotTimber")
public class ShareUsageActivity extends BaseActivity {

    private static final String TAG = "SM_ShareUsageActivity";

    /**
     * Preload states: not started (also the state after a failure), rendering, and picture ready
     * on disk.
     */
    private static final int PRELOAD_STATUS_NOT_START = 0;
    private static final int PRELOAD_STATUS_STARTING = 1;
    private static final int PRELOAD_STATUS_DONE = 2;

    public TextView mDaysDescView;
    public TextView mDaysView;
    public TextView mUserNameTView;
    private UserInfoBean mUserInfoBean;
    public RemoteUriImageView mHeadIconView;
    private int mUseDays;

    /**
     * Set while a share is being handled; it blocks repeat taps and tells the preload callback
     * that a share is waiting.
     */
    private boolean mSharingImg;

    /**
     * Written from the IO thread in the map step and from the main-thread callbacks.
     */
    private int mPreLoadStatus = PRELOAD_STATUS_NOT_START;

    /**
     * Counted down once when a preload finishes, whether it succeeded or failed.
     */
    private final CountDownLatch mUserRequestWait = new CountDownLatch(1);

    private void initView() {
        mHeadIconView = findViewById(R.id.iv_head);
        mUserNameTView = findViewById(R.id.tv_name);
        mDaysView = findViewById(R.id.tv_day);
        mDaysDescView = findViewById(R.id.text_desc);

        View clickTolearnMore = findViewById(R.id.rl_click_to_learn_more);

        // Needs mUserInfoBean, so onCreate only calls this after checking that the bean is not
        // null.
        mUserNameTView.setText(mUserInfoBean.getShowName());
        if (null != mDaysView) {
            mDaysView.setText(String.valueOf(mUseDays));
        }

        if (null != clickTolearnMore) {
            clickTolearnMore.setOnClickListener(v -> {
                ActivityJumpUtils.startIntroduceActivity(ShareUsageActivity.this);
            });
        }

        View shareGa = findViewById(R.id.btn_share);
        if (null != shareGa) {
            shareGa.setOnClickListener(v -> {
                onShareClick();
            });
        }
        String day = getResources().getString(R.string.txt_day);
        // English plural: for 2 or more days an s is appended to the resource text, while 0 and 1
        // keep it unchanged.
        if ("en".equals(Locale.getDefault().getLanguage()) && mUseDays > 1) {
            day += "s";
        }
        if (null != mDaysDescView) {
            mDaysDescView.setText(day);
        }
        mHeadIconView.setImageResource(R.drawable.ic_avatar);
    }

    /**
     * True when the stored signature differs from info or the share file is gone, so the picture
     * is rendered again if the card data changed or the file was deleted.
     */
    private boolean isPictureNeedChange(String info) {
        return !TextUtils.equals(SharedUtil.getString("user_usage_info", ""), info)
                || !FileUtil.isFileExist(FileUtil.getSharePath(SmartHomeApp.getApp()));
    }

    private void onShareClick() {
        Log.d(TAG, "picture preload status = " + mPreLoadStatus);
        long startTime = System.currentTimeMillis();
        //Avoiding clicking twice
        if (mSharingImg) {
            return;
        }
        mSharingImg = true;
        //The image may be loading, wait
        if (mPreLoadStatus == PRELOAD_STATUS_NOT_START) {
            //In case of exceptions, the preprocessing may not run
            preLoadSharePicture();
        }
        if (mPreLoadStatus == PRELOAD_STATUS_STARTING) {
            // The guard stays set and the preload success callback resumes this share.
            return;
        }

        // Also reached right after a direct preload call; that call only schedules work, so the
        // status can still be not started here and the guard is released.
        if (mPreLoadStatus != PRELOAD_STATUS_DONE) {
            mSharingImg = false;
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The authority string has to match a FileProvider declared for the app. The file is
            // read from FileUtil.getSharePath, the same path isPictureNeedChange checks.
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(ShareUsageActivity.this,
                            "com.meizu.smarthome.fileProvider",
                            new File(FileUtil.getSharePath(SmartHomeApp.getApp()))));
            intent.setType("image/*");
            ActivityJumpUtils.startActivitySafely(ShareUsageActivity.this, Intent.createChooser(intent, ""));
            // The guard is released as soon as the chooser is launched, so a later tap shares
            // again.
            mSharingImg = false;
            Log.d(TAG, "share cost time = " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            LogUtil.e(TAG, "share error.", e);
            mSharingImg = false;
        }
    }

    private void preLoadSharePicture() {
        long startTime = System.currentTimeMillis();

        Observable.just(0)
                .map(integer -> {
                    // Signature of the card content: for name Ann, bizId 7 and 30 days the input
                    // string is Ann730, so a change in any of the three forces a new render.
                    String currentSharePictureInfo = Md5Util.getSign(mUserInfoBean.getShowName()
                            + mUserInfoBean.getBizId() + mUseDays, "");
                    // Same signature and file present: the picture is marked ready without
                    // drawing, and the success callback still runs with a null value.
                    if (!isPictureNeedChange(currentSharePictureInfo)) {
                        mPreLoadStatus = PRELOAD_STATUS_DONE;
                        Log.d(TAG, "preLoadSharePicture cost time = " + (System.currentTimeMillis() - startTime));
                        return null;
                    }
                    // Skips drawing when another pass has already marked the picture as rendering
                    // or ready.
                    if (mPreLoadStatus != PRELOAD_STATUS_DONE && mPreLoadStatus != PRELOAD_STATUS_STARTING) {
                        mPreLoadStatus = PRELOAD_STATUS_STARTING;

                        View shareView = LayoutInflater.from(this)
                                .inflate(R.layout.include_layout_usage_share_to, null);
                        RemoteUriImageView mHeadIcon = shareView.findViewById(R.id.iv_head);
                        TextView mUserName = shareView.findViewById(R.id.tv_name);
                        TextView mDays = shareView.findViewById(R.id.tv_day);
                        TextView mDaysDesc = shareView.findViewById(R.id.text_desc);
                        View logoViewGroup = shareView.findViewById(R.id.layout_share_bottom);
                        ImageView backgroundImg = shareView.findViewById(R.id.iv_bg);

                        logoViewGroup.setVisibility(View.VISIBLE);
                        mHeadIcon.setImageResource(R.drawable.ic_avatar);
                        // Text is copied from the on-screen views, so initView must run before
                        // this preload.
                        mUserName.setText(mUserNameTView.getText());
                        mDays.setText(mDaysView.getText());
                        mDaysDesc.setText(mDaysDescView.getText());

                        BitmapFactory.Options op = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.img_usage_share_to_bg, op);
                        backgroundImg.setImageBitmap(bitmap);

                        // Measures the off-screen view at exactly 519 x 800 dp, so the picture has
                        // a fixed size whatever the screen.
                        shareView.measure(
                                View.MeasureSpec.makeMeasureSpec(ViewUtil.dpToPx(this, 519f),
                                        View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(ViewUtil.dpToPx(this, 800f),
                                        View.MeasureSpec.EXACTLY));

                        shareView.layout(0, 0, shareView.getMeasuredWidth(), shareView.getMeasuredHeight());
                        // Draws the laid-out view into an ARGB_8888 bitmap of the measured size.
                        Bitmap globalViewBitmap = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(globalViewBitmap);
                        canvas.drawColor(Color.TRANSPARENT);
                        shareView.draw(canvas);
                        Uri shareUri = FileProvider.getUriForFile(this,
                                "com.meizu.smarthome.fileProvider",
                                FileUtil.saveShareBitmap(this, globalViewBitmap));
                        // The signature is stored only after the file is saved, so a render that
                        // throws keeps the old signature and is retried next time.
                        SharedUtil.setString("user_usage_info", currentSharePictureInfo);
                        return shareUri;
                    } else {
                        Log.d(TAG, "preLoadSharePicture cost time = " + (System.currentTimeMillis() - startTime));
                        return null;
                    }
                })
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(uri -> {
                            // On the main thread this marks the picture ready. If a tap was
                            // parked, it clears the guard and replays onShareClick, which now
                            // takes the send path.
                            mPreLoadStatus = PRELOAD_STATUS_DONE;
                            mUserRequestWait.countDown();
                            if (mSharingImg) {
                                mSharingImg = false;
                                onShareClick();
                            }
                            Log.d(TAG, "preLoadSharePicture success,cost time = "
                                    + (System.currentTimeMillis() - startTime));
                        },
                        e -> {
                            Log.e(TAG, "onShareClick", e);
                            // A failure resets the state to not started, so the next tap calls
                            // preLoadSharePicture again, and it also releases any parked share.
                            mPreLoadStatus = PRELOAD_STATUS_NOT_START;
                            mUserRequestWait.countDown();
                            mSharingImg = false;
                            Log.d(TAG, "preLoadSharePicture fail,cost time = "
                                    + (System.currentTimeMillis() - startTime));
                        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_usage);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        // A missing day extra defaults to 0, which is accepted; only a negative count or a missing
        // user bean closes the activity.
        mUseDays = intent.getIntExtra("used_light_days", 0);
        mUserInfoBean = intent.getParcelableExtra("user_info_bean");
        if (null == mUserInfoBean || mUseDays < 0) {
            finish();
        } else {
            initView();
            preLoadSharePicture();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
