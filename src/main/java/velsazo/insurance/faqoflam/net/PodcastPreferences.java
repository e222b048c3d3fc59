/*
 * Reads the player type of the audio screens from a private preferences file, defaulting to STREAM
 * when nothing is stored.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;

/**
 * The audio screens' settings, kept in the app's preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences("velsazo.insurance.faqoflam.net.AudioActivity", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
