/*
 * Tests DHMusicPlayer, which plays a sound given either as a resource id or as a file path,
 * through MediaPlayer or SoundPool depending on a constructor flag. Robolectric shadows stand in
 * for the media classes: media info is registered for both sources before each test, and private
 * player fields are read by reflection to reach the underlying MediaPlayer or SoundPool. Most
 * tests switch the shadow to strict mode, so any call made in a wrong player state fails the test,
 * and then follow the player through play, pause, stop and release.
 */
package com.velvara.mobile.utility.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DHMusicPlayerTest {
    private static final int RING = 0x7f0b0001;
    private static final String PATH = "/sdcard/ring.mp3";

    private Application context;

    @Before
    public void registerMedia() {
        context = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer can only prepare sources with registered info; MediaInfo(1000, 0)
        // gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + RING),
                new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new MediaInfo(1000, 0));
    }

    /**
     * Reads a private field by reflection; the unchecked cast lets callers assign it directly, and
     * a wrong type fails at that assignment.
     */
    private static <T> T field(DHMusicPlayer player, String name) throws Exception {
        Field field = DHMusicPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) field.get(player);
        return value;
    }

    /** Strict from here on: any call in a wrong state throws. */
    private static ShadowMediaPlayer strict(MediaPlayer mediaPlayer) {
        ShadowMediaPlayer shadow = shadowOf(mediaPlayer);
        shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        return shadow;
    }

    @Test
    public void playsRawResourceThroughMediaPlayer() throws Exception {
        DHMusicPlayer player = new DHMusicPlayer(context, true, RING);
        MediaPlayer mediaPlayer = field(player, "mMediaPlayer");
        ShadowMediaPlayer shadow = strict(mediaPlayer);
        // Without the extra notification flag, the resource player is expected on the music
        // stream.
        assertEquals(AudioManager.STREAM_MUSIC, shadow.getAudioAttributes().getVolumeControlStream());

        player.playRing(true);
        assertEquals(State.STARTED, shadow.getState());
        assertTrue(mediaPlayer.isLooping());
        player.pauseRing();
        assertEquals(State.PAUSED, shadow.getState());
        player.stopRing();
        // stop is expected to prepare the player again, leaving it ready for the next playRing.
        assertEquals(State.PREPARED, shadow.getState());
        player.playRing(false);
        assertEquals(State.STARTED, shadow.getState());
        assertFalse(mediaPlayer.isLooping());
        // A second playRing stops and prepares the current sound before starting again.
        player.playRing(false);
        assertEquals(State.STARTED, shadow.getState());
        player.release();
        assertEquals(State.END, shadow.getState());
    }

    @Test
    public void notificationStreamIsChosenForEachSource() throws Exception {
        // The extra true argument is expected to choose the notification stream for a resource
        // source.
        MediaPlayer resource = field(new DHMusicPlayer(context, true, true, RING), "mMediaPlayer");
        // Given to create, so the stream is set before the player is prepared.
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(resource).getAudioAttributes().getVolumeControlStream());
        MediaPlayer fileNotification = field(new DHMusicPlayer(context, true, PATH), "mMediaPlayer");
        // For a file path the stream type is read through the legacy stream type instead of audio
        // attributes.
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(fileNotification).getTheAudioStreamType());
    }

    @Test
    public void playsFilePath() throws Exception {
        DHMusicPlayer player = new DHMusicPlayer(context, false, PATH);
        ShadowMediaPlayer shadow = strict(field(player, "mMediaPlayer"));
        assertEquals(DataSource.toDataSource(PATH), shadow.getDataSource());
        assertEquals(AudioManager.STREAM_MUSIC, shadow.getTheAudioStreamType());
        // The player is already prepared right after construction, before any playRing.
        assertEquals(State.PREPARED, shadow.getState());

        player.playRing(false);
        assertEquals(State.STARTED, shadow.getState());
        player.stopRing();
        assertEquals(State.PREPARED, shadow.getState());
        player.release();
        assertEquals(State.END, shadow.getState());
    }

    @Test
    public void missingFileLeavesPlayerSilent() {
        // Setting the missing path's data source throws, and the create listener makes every new
        // MediaPlayer strict, so the test only passes if no later call reaches the unprepared
        // player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IOException("missing"));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        DHMusicPlayer player = new DHMusicPlayer(context, false, "/sdcard/missing.mp3");
        player.playRing(true);
        player.pauseRing();
        player.stopRing();
        player.release();
    }

    @Test
    public void playsRawResourceThroughSoundPool() throws Exception {
        // With the flag false, a resource source is expected to play through SoundPool instead of
        // MediaPlayer.
        DHMusicPlayer player = new DHMusicPlayer(context, false, RING);
        ShadowSoundPool shadow = shadowOf((SoundPool) field(player, "mSoundPool"));

        player.playRing(true);
        player.pauseRing();
        player.playRing(false);
        player.stopRing();
        List<ShadowSoundPool.Playback> playbacks = shadow.getResourcePlaybacks(RING);
        // Pause and replay yield two playbacks: loop -1 repeats forever, loop 0 plays once, both
        // at full volume.
        assertEquals(2, playbacks.size());
        assertEquals(-1, playbacks.get(0).loop);
        assertEquals(0, playbacks.get(1).loop);
        assertEquals(1f, playbacks.get(1).leftVolume, 0f);
        assertEquals(1f, playbacks.get(1).rightVolume, 0f);

        player.release();
        // release is expected to drop the SoundPool reference.
        assertNull(field(player, "mSoundPool"));
    }

    @Test
    public void vibratesWhilePlayingWhenSupported() {
        DHMusicPlayer player = new DHMusicPlayer(context, true, RING);
        ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        player.playRing(false);
        // Vibration is off until setSupportVibrate(true) is called.
        assertFalse(vibrator.isVibrating());

        player.setSupportVibrate(true);
        player.playRing(true);
        assertTrue(vibrator.isVibrating());
        // Each vibration is expected to last 200 ms.
        assertEquals(200, vibrator.getMilliseconds());
        player.pauseRing();
        // Pausing is expected to cancel the vibration, not just let it run out.
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());

        player.playRing(false);
        assertTrue(vibrator.isVibrating());
        player.stopRing();
        assertFalse(vibrator.isVibrating());
    }
}
