/*
 * Robolectric exercises Settings against the application's stored preferences. It covers the
 * ad-free rule over two purchase flags, background music under the mute switch, and a counting
 * trigger that a stored false value switches off.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;

import com.rennenia.applib.billing.BillingHelper;
import com.zanzaragames.antimosquito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eitherPurchaseMakesTheAppAdFree() {
        // BillingHelper stores the item, then the premium query that follows finds no premium
        Settings.setAdblockPurchased(app, true);
        // Ad-free behaves as an OR of the two flags: adblock true with premium false gives true,
        // both false gives false, and adblock false with premium true gives true.
        Settings.setPremiumPurchased(app, false);
        assertTrue(Settings.isAdFree(app));
        Settings.setAdblockPurchased(app, false);
        assertFalse(Settings.isAdFree(app));
        Settings.setPremiumPurchased(app, true);
        assertTrue(Settings.isAdFree(app));
    }

    @Test
    public void menuMuteKeepsTheGameMusicOffAndOnePlayerRuns() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener records every MediaPlayer the code builds, so the list size is the
        // number of players made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source gets an empty MediaInfo, which lets the shadow player prepare and play the
        // raw resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // This toggle leaves sound muted, as no player is created; the second toggle below unmutes
        // it.
        Settings.setSoundMuted(app, !Settings.isSoundMuted(app));
        Settings.playBackgroundSound(app, R.raw.sound_back1);
        assertEquals(0, players.size());
        Settings.setSoundMuted(app, !Settings.isSoundMuted(app));
        Settings.playBackgroundSound(app, R.raw.sound_back1);
        // A second call for the same resource creates no new player, so exactly one player exists
        // and it is playing.
        Settings.playBackgroundSound(app, R.raw.sound_back1);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // Stops the player started above before the test ends.
        Settings.stopMusic();
    }

    @Test
    public void playServicesTriggerFiresEveryThirdCheckUntilTheNoticeIsClosed() {
        String key = BillingHelper.billingTriggerKey;
        int fired = 0;
        // With period 3, three checks fire exactly once; the test does not assert which of the
        // three fires.
        for (int i = 0; i < 3; i++) {
            fired += Settings.checkTrigger(app, key, 3) ? 1 : 0;
        }
        assertEquals(1, fired);
        // AlertActivity.PlayServicesCloseClick writes a boolean under the same key
        Settings.putBoolean(app, key, false);
        // Once false is stored under the key, three more checks never fire.
        for (int i = 0; i < 3; i++) {
            assertFalse(Settings.checkTrigger(app, key, 3));
        }
    }
}
