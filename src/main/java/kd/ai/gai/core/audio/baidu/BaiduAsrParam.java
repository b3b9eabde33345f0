/*
 * Holds the start frame for a real-time speech recognition connection, together with the
 * connection url, as a bean that fastjson serialises. The outer object carries the frame type and
 * Data. Data carries the application credentials, the recognition model and the audio format.
 */
package kd.ai.gai.core.audio.baidu;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 百度实时语音识别的开始帧 {"type":"START","data":{appid, appkey, dev_pid, cuid, format, sample}}，
 * 以及连接地址 url。
 */
public class BaiduAsrParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to START, so an object made by either constructor is already a start frame.
     */
    private String type = "START";
    private Data data;
    /**
     * It has a getter like the frame fields, so bean serialisation writes it next to type and
     * data.
     */
    private String url;

    public BaiduAsrParam() {
    }

    public BaiduAsrParam(Data data, String url) {
        this.data = data;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The start frame's data: application id and key, recognition model (dev_pid), client id
     * (cuid) and the audio format (16 kHz pcm).
     */
    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Numeric, unlike appkey, and 0 until it is set when the no-argument constructor is used.
         */
        private long appid;
        private String appkey;
        /**
         * Serialised under the name dev_pid instead of devPid.
         */
        @JSONField(name = "dev_pid")
        private int devPid;
        /**
         * Neither constructor sets it, so it stays null unless setCuid is called.
         */
        private String cuid;
        /**
         * These defaults make a fresh Data describe 16000 Hz pcm audio without any further
         * setters.
         */
        private String format = "pcm";
        private int sample = 16000;

        public Data() {
        }

        /**
         * Leaves cuid null and keeps the pcm and 16000 defaults.
         */
        public Data(long appid, String appkey, int devPid) {
            this.appid = appid;
            this.appkey = appkey;
            this.devPid = devPid;
        }

        public long getAppid() {
            return appid;
        }

        public void setAppid(long appid) {
            this.appid = appid;
        }

        public String getAppkey() {
            return appkey;
        }

        public void setAppkey(String appkey) {
            this.appkey = appkey;
        }

        public int getDevPid() {
            return devPid;
        }

        public void setDevPid(int devPid) {
            this.devPid = devPid;
        }

        public String getCuid() {
            return cuid;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public int getSample() {
            return sample;
        }

        public void setSample(int sample) {
            this.sample = sample;
        }
    }
}
