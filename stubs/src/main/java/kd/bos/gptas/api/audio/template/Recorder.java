// Stand-in for the host platform class kd.bos.gptas.api.audio.template.Recorder: how the client
// records or plays audio for a speech session.
package kd.bos.gptas.api.audio.template;

import java.io.Serializable;

public abstract class Recorder implements Serializable {
    private static final long serialVersionUID = 1L;

    private int sampleRate;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
