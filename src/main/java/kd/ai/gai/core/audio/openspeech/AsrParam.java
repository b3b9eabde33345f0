/*
 * Groups the four sections of a streaming recognition request into plain beans for fastjson, with
 * one nested class per section. Each section is built with its own constructor, and the outer
 * object only holds the sections. Under fastjson's default settings, a section left null is
 * omitted from the written JSON.
 */
package kd.ai.gai.core.audio.openspeech;

import java.io.Serializable;

/**
 * 火山引擎流式语音识别的请求：{app:{appid, cluster, token}, user:{uid},
 * request:{reqid, workflow, show_utterances, sequence, model_name}, audio:{format, rate, bits, channel}}。
 */
public class AsrParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four sections start null with the no-argument constructor, so every section must be set
     * before the object is written.
     */
    private App app;
    private User user;
    private Request request;
    private Audio audio;

    public AsrParam() {
    }

    /**
     * Takes request before audio, the reverse of TtsParam's constructor, so arguments must not be
     * passed positionally between the two.
     */
    public AsrParam(App app, User user, Request request, Audio audio) {
        this.app = app;
        this.user = user;
        this.request = request;
        this.audio = audio;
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

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    /**
     * The application: its id, its cluster and the access token.
     */
    public static class App implements Serializable {
        private static final long serialVersionUID = 1L;
        private String appid;
        private String cluster;
        private String token;

        public App() {
        }

        /**
         * The arguments go appid, cluster, token; TtsParam.App takes token before cluster, so the
         * two are easy to mix up.
         */
        public App(String appid, String cluster, String token) {
            this.appid = appid;
            this.cluster = cluster;
            this.token = token;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * The end user.
     */
    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * This is the only field of the user section.
         */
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
     * The audio sent: format, sample rate, bits per sample and channels.
     */
    public static class Audio implements Serializable {
        private static final long serialVersionUID = 1L;
        private String format;
        /**
         * No range is checked, and each of rate, bits and channel is 0 until it is set.
         */
        private int rate;
        private int bits;
        private int channel;

        public Audio() {
        }

        /**
         * The order is format, rate, bits, channel, so a 16 kHz, 16-bit mono stream is built as
         * (format, 16000, 16, 1).
         */
        public Audio(String format, int rate, int bits, int channel) {
            this.format = format;
            this.rate = rate;
            this.bits = bits;
            this.channel = channel;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getBits() {
            return bits;
        }

        public void setBits(int bits) {
            this.bits = bits;
        }

        public int getChannel() {
            return channel;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }
    }

    /**
     * The recognition request: request id, processing workflow, whether utterances are returned,
     * the packet sequence number and the model name ("" for the standard model).
     */
    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
        private String reqid;
        private String workflow;
        /**
         * The field name keeps the snake case of the JSON key, so the key needs no annotation.
         */
        private boolean show_utterances;
        private int sequence;
        /**
         * The constructor does not set it. A null name is omitted from fastjson output by default,
         * while an empty string is written as the key with an empty value.
         */
        private String model_name;

        public Request() {
        }

        /**
         * Takes showUtterances in camel case and stores it in show_utterances. The sequence is
         * stored as given, with no ordering check.
         */
        public Request(String reqid, String workflow, boolean showUtterances, int sequence) {
            this.reqid = reqid;
            this.workflow = workflow;
            this.show_utterances = showUtterances;
            this.sequence = sequence;
        }

        public String getReqid() {
            return reqid;
        }

        public void setReqid(String reqid) {
            this.reqid = reqid;
        }

        public String getWorkflow() {
            return workflow;
        }

        public void setWorkflow(String workflow) {
            this.workflow = workflow;
        }

        /**
         * fastjson derives the property name from the text after is, which gives show_utterances
         * and matches the field.
         */
        public boolean isShow_utterances() {
            return show_utterances;
        }

        public void setShow_utterances(boolean show_utterances) {
            this.show_utterances = show_utterances;
        }

        public int getSequence() {
            return sequence;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        /**
         * The getter suffix yields the JSON key model_name.
         */
        public String getModel_name() {
            return model_name;
        }

        public void setModel_name(String model_name) {
            this.model_name = model_name;
        }
    }
}
