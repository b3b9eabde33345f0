// Stand-in for the host platform class kd.bos.gptas.api.audio.AudioConfigBody: the frames of a speech
// session: the first frame, then the template of each streamed frame.
package kd.bos.gptas.api.audio;

import java.io.Serializable;

public class AudioConfigBody implements Serializable {
    private static final long serialVersionUID = 1L;

    private AudioFrameConfig first;
    private AudioFrameConfig stream;

    public AudioFrameConfig getFirst() {
        return first;
    }

    public void setFirst(AudioFrameConfig first) {
        this.first = first;
    }

    public AudioFrameConfig getStream() {
        return stream;
    }

    public void setStream(AudioFrameConfig stream) {
        this.stream = stream;
    }
}
