/*
 * Plays one ring sound through either a MediaPlayer or a SoundPool, chosen at construction, with
 * an optional short vibration. The resource constructors call init, which prepares a MediaPlayer
 * or loads the sound into a SoundPool on the notification or music stream. The path constructor
 * always uses MediaPlayer. playRing, pauseRing and stopRing branch on the same isMediaPlayer flag
 * and keep isPlaying current, so playRing stops any sound already playing first. setSupportVibrate
 * must be called before playRing for the vibration to occur.
 */
package com.velvara.mobile.utility.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

public class DHMusicPlayer {
    private MediaPlayer mMediaPlayer;

    private SoundPool mSoundPool;
    /**
     * -1 means no sound is loaded. release checks for it before calling unload.
     */
    private int mSoundId = -1;
    /**
     * Replaced on every SoundPool play, so pause and stop act only on the most recent stream. It
     * is 0 before the first play.
     */
    private int mStreamId; //保存流句柄

    private int mRingRes;
    private Context mContext;
    boolean isMediaPlayer;

    private boolean isPlaying;

    private Vibrator mVibrator;
    private boolean isSupportVibrate;

    private boolean useNotificationStream;

    public DHMusicPlayer(Context context, boolean useMediaPlayer, int resId) {
        mContext = context;
        isMediaPlayer = useMediaPlayer;
        mRingRes = resId;
        init();
    }

    public DHMusicPlayer(Context context, boolean useMediaPlayer, boolean useNotificationStream, int resId) {
        mContext = context;
        isMediaPlayer = useMediaPlayer;
        mRingRes = resId;
        this.useNotificationStream = useNotificationStream;
        init();
    }

    /**
     * 仅播放本地音乐(从url)
     */
    public DHMusicPlayer(Context context, boolean useNotificationStream, String musicPath) {
        // prepare() is synchronous, so this constructor blocks until the file is ready. A failure
        // is printed and the player released, so the other methods play nothing.
        mContext = context;
        // This path always uses MediaPlayer. mRingRes stays unset and init is not called.
        isMediaPlayer = true;
        this.useNotificationStream = useNotificationStream;
        mMediaPlayer = new MediaPlayer();
        // The stream type must be set before prepare to take effect.
        mMediaPlayer.setAudioStreamType(useNotificationStream ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(musicPath);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void init() {
        if (isMediaPlayer) {
            // MediaPlayer.create returns an already prepared player, so playRing can call start()
            // directly. The stream goes in with create, as it is ignored once the player is prepared.
            mMediaPlayer = MediaPlayer.create(mContext, mRingRes, new AudioAttributes.Builder()
                    .setLegacyStreamType(useNotificationStream ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC)
                    .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            // Allows up to 10 streams at once. load is asynchronous, so a playRing right after
            // construction may play nothing until loading completes.
            mSoundPool = new SoundPool(10, useNotificationStream ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC, 5);
            mSoundId = mSoundPool.load(mContext, mRingRes, 1);
        }
    }

    public void playRing(boolean loop) {
        // pauseRing leaves isPlaying false, so this stop is skipped after a pause, and
        // MediaPlayer.start resumes from the paused position instead of restarting.
        if (isPlaying) {
            stopRing();
        }
        if (isMediaPlayer) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(loop);
                mMediaPlayer.start();
            }
        } else {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // 获得最大音量
            float audioMaxVolume = am.getStreamMaxVolume(useNotificationStream ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
            // 当前音量调节为最大音量值
            float volume = audioMaxVolume / audioMaxVolume;
            int loopMode;
            if (loop) {
                // SoundPool treats -1 as looping until stopped and 0 as playing once.
                loopMode = -1;
            } else {
                loopMode = 0;
            }
            mStreamId = mSoundPool.play(mSoundId, volume, volume, 1, loopMode, 1f);
        }
        if (isSupportVibrate && mVibrator != null) {
            // Vibrates once for 200 ms, even when the sound loops.
            mVibrator.vibrate(200);
        }
        isPlaying = true;
    }

    public void pauseRing() {
        if (isMediaPlayer) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
        } else {
            mSoundPool.pause(mStreamId);
        }
        if (isSupportVibrate && mVibrator != null) {
            mVibrator.cancel();
        }
        isPlaying = false;
    }

    public void stopRing() {
        if (isMediaPlayer) {
            if (mMediaPlayer != null) {
                // A stopped MediaPlayer cannot start again until it is prepared. Preparing here
                // lets the next playRing call start() directly, which plays from the beginning.
                mMediaPlayer.stop();
                try {
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Ends only the stream. The loaded sound stays in the pool, so playRing can play it
            // again under a new stream ID.
            mSoundPool.stop(mStreamId);
        }
        if (isSupportVibrate && mVibrator != null) {
            mVibrator.cancel();
        }
        isPlaying = false;
    }

    public void release() {
        if (isMediaPlayer) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                // With the field null, the MediaPlayer branches of playRing, pauseRing and
                // stopRing do nothing afterwards.
                mMediaPlayer = null;
            }
        } else {
            if (mSoundPool != null) {
                if (mSoundId != -1) {
                    mSoundPool.unload(mSoundId);
                }
                mSoundPool.stop(mStreamId);
                mSoundPool.release();
                mSoundPool = null;
            }
        }
        if (isSupportVibrate && mVibrator != null) {
            mVibrator.cancel();
        }
        isPlaying = false;
    }

    public void setSupportVibrate(boolean isSupportVibrate) {
        this.isSupportVibrate = isSupportVibrate;
        if (this.isSupportVibrate) {
            // The Vibrator is fetched only when support is turned on. Turning it off keeps the
            // reference, but the flag then prevents further vibrate and cancel calls.
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
}
