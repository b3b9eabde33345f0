/*
 * Reads audio model records from the aicc_service entity and hands them to the audio client code.
 * openAudio runs getAudioParam on a shared pool and waits a bounded time. getAudioParam calls
 * loadAudio, which flattens the record's first enabled instance row into a JSONObject and decodes
 * any encrypted credentials. It then passes that object to the AudioConfigService chosen by
 * modelowner. getAudioModel and getAudioModels return the ids of the newest enabled records that
 * have at least one enabled instance row.
 */
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class AudioServiceHelper {

    public static final String MODEL_OWNER = "modelowner";
    public static final String AICC_SERVICE = "aicc_service";
    /**
     * The field list loadAudio reads; entry fields are prefixed with "entryentity.".
     */
    public static final String SELECT_PROPERTIES = "id,modeltype,configmodel,modelowner,entryentity,entryentity.modelurl,entryentity.clientid,entryentity.secretkey,entryentity.usersecretkey,entryentity.instanceenable,entryentity.customparam";

    public static final String CONFIG_MODEL = "configmodel";
    public static final String MODEL_URL = "modelurl";
    public static final String CLIENT_ID = "clientid";
    public static final String SECRET_KEY = "secretkey";
    public static final String USER_SECRET_KEY = "usersecretkey";
    public static final String MODEL_TYPE = "modeltype";
    public static final String AUDIO = "AUDIO";
    public static final String TTS = "TTS";

    /**
     * One fixed pool of 10 threads is shared by all openAudio calls, so an eleventh concurrent
     * call waits for a free thread.
     */
    private final static ThreadPool threadPool = ThreadPools.newFixedThreadPool("gai-openAudio", 10);

    private static final Log logger = LogFactory.getLog(AudioServiceHelper.class);

    /**
     * 获取语音模型信息，并生成调用客户端
     */
    public static AudioParam openAudio(String audioModelId) {
        final Future<AudioParam> submit = threadPool.submit(() -> AudioServiceHelper.getAudioParam(audioModelId));
        AudioParam audioParam = null;
        try {
            // The wait is 1000*15 = 15000 ms. A timeout, or any exception thrown inside the task,
            // is logged, and null is returned.
            audioParam = submit.get(1000*15, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error(e);
        }
        return audioParam;
    }

    /**
     * Only the newest enabled AUDIO record (load[0] in "createtime desc" order) is checked; if it
     * has no enabled instance row, null is returned even when an older record has one.
     */
    public static String getAudioModel() {
        // 查找启用的audio模型
        final DynamicObject[] load = BusinessDataServiceHelper.load(AICC_SERVICE,
                "id,modeltype,entryentity,entryentity.instanceenable",
                new QFilter[]{new QFilter(MODEL_TYPE, "=", AUDIO).and("enable", "=", "1")},
                "createtime desc");
        if (load.length > 0) {
            final DynamicObject dynamicObject = load[0];
            final DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                final Optional<DynamicObject> instanceenable = entryentity.stream()
                        .filter(v -> v.getBoolean("instanceenable")).findFirst();
                if (instanceenable.isPresent()) {
                    return dynamicObject.getString("id");
                }
            }

        }
        return null;
    }

    /**
     * Returns null when no enabled TTS or AUDIO record exists; otherwise the result holds the asr
     * and tts ids that were found, and a missing one stays unset.
     */
    public static GaiInitConfig.AudioModel getAudioModels() {
        final String[] modelType = new String[]{TTS, AUDIO};
        // 查找启用的audio模型
        final DynamicObject[] load = BusinessDataServiceHelper.load(AICC_SERVICE,
                "id,modeltype,entryentity,entryentity.instanceenable",
                new QFilter[]{new QFilter(MODEL_TYPE, "in", modelType).and("enable", "=", "1")},
                "createtime desc");
        if (load.length > 0) {
            final GaiInitConfig.AudioModel audioModel = new GaiInitConfig.AudioModel();
            buildModel(load, audioModel, AUDIO);
            buildModel(load, audioModel, TTS);
            return audioModel;
        }
        return null;
    }

    private static void buildModel(DynamicObject[] load,
                                   GaiInitConfig.AudioModel audioModel,
                                   String modelType) {
        // Because load is sorted newest first, findFirst picks the newest record of this model
        // type.
        final DynamicObject dynamicObject = Arrays.stream(load)
                .filter(v -> modelType.equals(v.getString(MODEL_TYPE))).findFirst().orElse(null);
        if (dynamicObject == null) {
            return;
        }
        final DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (!entryentity.isEmpty()) {
            final Optional<DynamicObject> instanceenable = entryentity.stream()
                    .filter(v -> v.getBoolean("instanceenable")).findFirst();
            if (instanceenable.isPresent()) {
                // An AUDIO record fills the asr slot; the only other value passed in, TTS, fills
                // tts.
                if (modelType.equals(AUDIO)) {
                    audioModel.setAsr(dynamicObject.getString("id"));
                } else {
                    audioModel.setTts(dynamicObject.getString("id"));
                }
            }
        }
    }


    /**
     * 语音模型的客户端封装
     * 根据modelOwner创建对应的实现类，
     * 然后组装生成一个存入了该模型调用信息的AudioParam
     *
     * @return AudioParam
     */
    private static AudioParam getAudioParam(String audioModelId) {
        final JSONObject object = loadAudio(audioModelId);
        // loadAudio returns an empty object when the record is missing or disabled, has no entry
        // rows, or has no enabled row, so each of these cases yields null here.
        if (object.isEmpty()) {
            return null;
        }
        // The implementation is chosen from the modelowner string; a null service also ends in
        // null.
        final AudioConfigService audioConfigService = AudioConfigService.createInstance(object.getString(MODEL_OWNER));
        if (audioConfigService != null) {
            return audioConfigService.buildAudioParam(object);
        }
        return null;
    }

    private static JSONObject loadAudio(String audioModelId) {
        final DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(AICC_SERVICE, SELECT_PROPERTIES,
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(audioModelId)).and("enable", "=", "1")});
        if (dynamicObject != null) {
            final JSONObject object = new JSONObject();
            final DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryEntity == null || entryEntity.isEmpty()) {
                return object;
            }
            // If several instance rows are enabled, only the first in collection order is used.
            final Optional<DynamicObject> instanceenable =
                    entryEntity.stream().filter(v -> v.getBoolean("instanceenable")).findFirst();
            if (instanceenable.isPresent()) {
                object.put(CONFIG_MODEL, dynamicObject.getString(CONFIG_MODEL));
                object.put(MODEL_OWNER, dynamicObject.getString(MODEL_OWNER));
                final DynamicObject enabledRow = instanceenable.get();
                String clientId = enabledRow.getString(CLIENT_ID);
                String secretKey = enabledRow.getString(SECRET_KEY);
                String userSecretKey = enabledRow.getString(USER_SECRET_KEY);
                // Each credential is decoded only if Encrypters reports it as encrypted, so plain
                // values pass through unchanged.
                if (Encrypters.isEncrypted(clientId)) {
                    clientId = Encrypters.decode(clientId);
                }
                if (Encrypters.isEncrypted(secretKey)) {
                    secretKey = Encrypters.decode(secretKey);
                }
                if (Encrypters.isEncrypted(userSecretKey)) {
                    userSecretKey = Encrypters.decode(userSecretKey);
                }
                object.put(MODEL_URL, enabledRow.getString(MODEL_URL));
                object.put(CLIENT_ID, clientId);
                object.put(SECRET_KEY, secretKey);
                object.put(USER_SECRET_KEY, userSecretKey);
                object.put(MODEL_TYPE, dynamicObject.getString(MODEL_TYPE));
                object.put("customparam",enabledRow.getString("customparam"));
            }
            return object;
        }
        return new JSONObject();
    }
}
