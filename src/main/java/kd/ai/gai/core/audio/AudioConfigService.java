/*
 * Describes how a vendor's audio model record becomes connection parameters, and chooses the
 * implementing class by reflection from the class name AudioType gives for the vendor.
 */
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 语音（识别 ASR、合成 TTS）模型的连接参数构建，每个厂商一个实现（见 AudioType）。
 */
public interface AudioConfigService {

    /**
     * The parameters the client connects with, built from the audio model record (modeltype,
     * modelowner, modelurl, clientid, secretkey, usersecretkey, configmodel, ...).
     */
    AudioParam buildAudioParam(JSONObject config);

    /**
     * The implementation for the model owner (vendor) of an audio model record; null when the
     * vendor is unknown or its implementation cannot be created.
     */
    static AudioConfigService createInstance(String modelOwner) {
        String className = AudioType.getClazzByModel(modelOwner);
        if (className == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            // The type is checked before construction, so a name that maps to an unrelated class
            // returns null without being instantiated.
            if (!AudioConfigService.class.isAssignableFrom(clazz)) {
                return null;
            }
            // Creates a new instance on every call. The class needs an accessible no-argument
            // constructor; otherwise the reflective failure is caught below and null is returned.
            return (AudioConfigService) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            Log log = LogFactory.getLog(AudioConfigService.class);
            log.error("audio config service of " + modelOwner + " not available: " + className, e);
            return null;
        }
    }
}
