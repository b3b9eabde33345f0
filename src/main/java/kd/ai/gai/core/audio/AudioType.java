/*
 * Maps a modelowner string to the class name of a matching audio config implementation. Both
 * lookups scan values() in declaration order and compare with a case-sensitive equals. They return
 * null for an unknown model or for null input.
 */
package kd.ai.gai.core.audio;

/**
 * 音频模型分类
 */
public enum AudioType {
    VOLCENGINE("VOLCENGINE", "kd.ai.gai.core.audio.openspeech.OpenSpeechAudioConfigServiceImpl"),
    BAIDU("BAIDU", "kd.ai.gai.core.audio.baidu.BaiduAudioConfigServiceImpl"),
    XUNFEI("XUNFEI", "kd.ai.gai.core.audio.xunfei.XunfeiAudioConfigServiceImpl");

    private final String model;
    private final String clazz;
    AudioType(String model, String clazz) {
        this.model = model;
        this.clazz = clazz;
    }
    public String getModel() {
        return model;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * For example, "XUNFEI" returns XUNFEI, while "xunfei" or null matches no constant and returns
     * null.
     */
    public static AudioType getByModel(String model) {
        for (AudioType audioType : values()) {
            if (audioType.getModel().equals(model)) {
                return audioType;
            }
        }
        return null;
    }

    public static String getClazzByModel(String model) {
        for (AudioType audioType : values()) {
            if (audioType.getModel().equals(model)) {
                return audioType.getClazz();
            }
        }
        return null;
    }
}
