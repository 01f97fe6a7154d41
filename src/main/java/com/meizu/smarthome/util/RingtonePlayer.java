/*
 * Plays a bundled ogg asset three times in a row. The constructor opens the asset descriptor once.
 * Each play call builds a fresh MediaPlayer from that descriptor and restarts it from its
 * completion listener. stop releases the player.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("LogNotTimber")
public class RingtonePlayer {
    private static final String TAG = "RingtonePlayer";
    private static final String RINGTONE_NAME = "ringtones/Rhea.ogg";
    private static final int REPEAT_TIME = 3;
    private AssetFileDescriptor mFd;
    private MediaPlayer mMediaPlayer;
    public RingtonePlayer(Context context){
        try {
            // The descriptor is kept for the object's lifetime and reused by every play. If
            // opening fails it stays null, and play then only logs.
            mFd = context.getAssets().openFd(RINGTONE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 播放提示音 重复三次
     */
    public void play() {
        if(mFd==null){
            Log.i(TAG, "failed to load asset file");
            return;
        }
        try {
            if (mMediaPlayer != null) {
                // Releasing the previous player first means a second play call cuts the old sound
                // off and does not overlap it.
                mMediaPlayer.release();
            }
            mMediaPlayer =new MediaPlayer();
            mMediaPlayer.setDataSource(mFd.getFileDescriptor(),mFd.getStartOffset(),mFd.getLength());
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            // The counter starts at 1 because the first pass is already playing. The completions
            // then run 1<3 (restart, count 2), 2<3 (restart, count 3) and 3<3 (stop), which gives
            // three plays.
            AtomicInteger integer = new AtomicInteger(1);
            mMediaPlayer.setOnCompletionListener((mediaPlayer )-> {
                try {
                    if(integer.get() < REPEAT_TIME) {
                        mMediaPlayer.start();
                        integer.getAndIncrement();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer =null;
        }
    }
}
