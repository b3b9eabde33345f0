// Stand-in for the host platform class kd.bos.gptas.api.audio.tts.AudioTtsRecorder: audio settings
// of text to speech: sample rate and the most text sent at once.
package kd.bos.gptas.api.audio.tts;

import kd.bos.gptas.api.audio.template.Recorder;

public class AudioTtsRecorder extends Recorder {
    private static final long serialVersionUID = 1L;

    private int textSize;

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
