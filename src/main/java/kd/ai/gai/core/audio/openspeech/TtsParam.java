/*
 * Lays out a speech synthesis request the same way as AsrParam: four nested section beans that
 * fastjson serialises into the request body. Each section is built by its own constructor, and the
 * outer object only holds them.
 */
package kd.ai.gai.core.audio.openspeech;

import java.io.Serializable;

/**
 * 火山引擎语音合成的请求：{app:{appid, token, cluster}, user:{uid}, audio:{voice_type, encoding},
 * request:{reqid, text, operation}}。
 */
public class TtsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private App app;
    private User user;
    private Audio audio;
    private Request request;

    public TtsParam() {
    }

    /**
     * Takes audio before request, the reverse of AsrParam's constructor.
     */
    public TtsParam(App app, User user, Audio audio, Request request) {
        this.app = app;
        this.user = user;
        this.audio = audio;
        this.request = request;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * The application: its id, the access token and its cluster.
     */
    public static class App implements Serializable {
        private static final long serialVersionUID = 1L;
        private String appid;
        private String token;
        private String cluster;

        public App() {
        }

        /**
         * The arguments go appid, token, cluster, which matches the field order here but not
         * AsrParam.App.
         */
        public App(String appid, String token, String cluster) {
            this.appid = appid;
            this.token = token;
            this.cluster = cluster;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }
    }

    /**
     * The end user.
     */
    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;
        private String uid;

        public User() {
        }

        public User(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

    /**
     * The voice and the audio encoding of the result.
     */
    public static class Audio implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The snake-case field and getter give the JSON key voice_type.
         */
        private String voice_type;
        private String encoding;

        public Audio() {
        }

        /**
         * The camel-case argument voiceType is stored as voice_type.
         */
        public Audio(String voiceType, String encoding) {
            this.voice_type = voiceType;
            this.encoding = encoding;
        }

        public String getVoice_type() {
            return voice_type;
        }

        public void setVoice_type(String voice_type) {
            this.voice_type = voice_type;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }
    }

    /**
     * The synthesis request: request id, the text (here the client's {{AUDIO}} placeholder) and
     * the operation ("submit" for streaming).
     */
    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
        private String reqid;
        /**
         * Any text is accepted; fastjson escapes quotes and control characters when it writes the
         * JSON.
         */
        private String text;
        /**
         * Sent as given, with no check against known operations.
         */
        private String operation;

        public Request() {
        }

        /**
         * The arguments go reqid, text, operation, and each of them may be null.
         */
        public Request(String reqid, String text, String operation) {
            this.reqid = reqid;
            this.text = text;
            this.operation = operation;
        }

        public String getReqid() {
            return reqid;
        }

        public void setReqid(String reqid) {
            this.reqid = reqid;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }
    }
}
