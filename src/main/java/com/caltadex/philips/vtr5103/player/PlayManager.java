/*
 * Wraps one MediaPlayer behind a shared instance that is created on first request. init releases
 * any earlier player, loads and synchronously prepares the given path, and routes error and
 * completion events to the caller's PlayCallBack. startPlay starts playback and launches a thread
 * that reports the position through playProgress until isPlay is cleared. pausePlay, release, and
 * the error and completion listeners clear isPlay. init must run before startPlay, because every
 * other control does nothing while no player exists.
 */
package com.caltadex.philips.vtr5103.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class PlayManager {

    private static PlayManager playManager;
    private volatile MediaPlayer mediaPlayer;

    String TAG = PlayManager.class.getSimpleName();


    /**
     * Cleared by pause, release, error and completion, and read by the polling loop as its run
     * condition; it is volatile so the polling thread sees those writes.
     */
    private volatile boolean isPlay = true;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PlayManager getInstance() {
        if (null == playManager) {
            playManager = new PlayManager();
        }
        return playManager;
    }


    long endTime = -1;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    PlayCallBack playCallBack;

    /**
     * 初始化播放器并设置监听
     * A player left from an earlier init is released first.
     */
    public void init(String path, PlayCallBack playCallBack) {
        this.playCallBack = playCallBack;
        Log.e(TAG, "startPlay--> path:" + path);
        // Stops the old player and clears isPlay, which also ends any polling thread left from
        // earlier playback.
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();//重置媒体播放器
            mediaPlayer.setDataSource(path);//设置数据源
            // Prepares synchronously, so an unreadable source throws here and is handled by the
            // catch block.
            mediaPlayer.prepare();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    Log.e(TAG, "onError--> " + i);
                    isPlay = false;
                    playCallBack.playError();
                    // Returning false tells MediaPlayer the error was not handled, so the
                    // completion listener also runs and playEnd follows playError.
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    isPlay = false;
                    isEnd = true;
                    Log.e(TAG, "onCompletion: 播放完成");
                    playCallBack.playEnd();
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.e(TAG, "onPrepared--> ");
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "init: 播放器异常" + e.getLocalizedMessage());
            // A source that can't be read leaves no player, so startPlay does nothing.
            mediaPlayer.release();
            mediaPlayer = null;
            playCallBack.playError();
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        // Reports 0 when no player exists, for example after release or a failed init.
        return null == mediaPlayer ? 0 : mediaPlayer.getDuration();
    }

    public void startPlay() {
        if (null != mediaPlayer) {
            isPlay = true;
            mediaPlayer.start();
            Log.e(TAG, "startPlay--> ");
            isEnd = false;
            getProgress();
        }
    }

    public void pausePlay() {
        // The isPlaying check keeps a prepared player that was never started from having isPlay
        // cleared.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            isPlay = false;
            mediaPlayer.pause();
        }
    }

    /**
     * Takes the same lock as the polling read, so the player cannot be released in the middle of a
     * getCurrentPosition call.
     */
    public synchronized void release() {
        if (null != mediaPlayer) {
            isPlay = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void seekTo(int position) {
        if (null != mediaPlayer) {
            mediaPlayer.seekTo(position);
        }
    }

    public boolean isPlaying() {
        if (null == mediaPlayer) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * Set true on completion and set back to false by each startPlay.
     */
    boolean isEnd;


    /**
     * 移动的时候不更新
     */
    boolean isSliding;

    public interface PlayCallBack {
        void playProgress(int progress);

        void playEnd();

        void playError();
    }

    /**
     * While sliding, the loop still reads the position but does not report it, so a value being
     * dragged is not overwritten.
     */
    public void setSliding(boolean sliding) {
        isSliding = sliding;
    }

    /**
     * Last position read, in milliseconds; it is reported again unchanged if the lock-guarded read
     * was skipped.
     */
    int currentTime;

    /**
     * The polling thread of the latest getProgress; an earlier one ends when it sees another.
     */
    private volatile Thread progressThread;

    /**
     * 循环获取当前进度
     */
    private void getProgress() {
        // Each call starts a new thread that polls the position every 10 ms until isPlay turns
        // false or a newer thread takes over, so playProgress runs off the calling thread. The
        // position is read under the lock release takes, so never from a released player.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    while (isPlay && progressThread == Thread.currentThread()) {
                        if (null != mediaPlayer) {
                            synchronized (PlayManager.this) {
                                // Checks again inside the lock because release may have run
                                // between the outer check and acquiring the lock.
                                if (isPlay && null != mediaPlayer) {
                                    currentTime = mediaPlayer.getCurrentPosition();
                                }
                            }
                            if (!isSliding) {
                                playCallBack.playProgress(currentTime);
                            }
                            // A 10 ms pause gives roughly 100 progress callbacks per second.
                            Thread.sleep(10);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // Assigned before start, so the new thread's first ownership check finds itself.
        progressThread = new Thread(runnable);
        progressThread.start();
    }
}
