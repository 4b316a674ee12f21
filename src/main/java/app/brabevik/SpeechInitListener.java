/*
 * Speaks a given text through the monitor's TextToSpeech engine once that engine reports it has
 * initialised.
 */
package app.brabevik;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final String text;
    public final CellMonitor monitor;

    public SpeechInitListener(CellMonitor monitor, String text) {
        this.monitor = monitor;
        this.text = text;
    }

    public void onInit(int status) {
        // Status 0 is TextToSpeech.SUCCESS. The result is stored on the monitor, and on failure
        // nothing is spoken.
        this.monitor.ttsReady = status == 0;
        if (this.monitor.ttsReady) {
            TextToSpeech textToSpeech = this.monitor.tts;
            // The tts field is null-checked before each call, and a null engine simply skips that
            // step. The language is set to US English before the text is spoken.
            if (textToSpeech != null) {
                textToSpeech.setLanguage(Locale.US);
            }
            TextToSpeech textToSpeech2 = this.monitor.tts;
            if (textToSpeech2 != null) {
                textToSpeech2.speak(this.text, 1, null, "nm");
            }
        }
    }
}
