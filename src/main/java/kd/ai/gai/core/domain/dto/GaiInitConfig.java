/*
 * Carries the settings the PC chat panel needs before it renders: panel display flags, the chat
 * session, the selected and starting process, the assistant's name, introduction, opening speech
 * and avatar, the current chat user, the selected form controls, the audio model and the input
 * switches. Most constructors read the portal-support flag from ParameterService and fetch the
 * chat user from ChatService. They then copy the assistant's details through initGeneralAssistant,
 * using the default assistant id unless one is passed in. The constructor taking control
 * selections and the three-argument constructor skip those lookups, so their assistant and user
 * fields stay null. toString serialises through fastjson, which reads the getters, so it also runs
 * the side effects of getId and getAvatarWelcome.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * 小灵PC渲染前初始化信息
 */
public class GaiInitConfig implements Serializable {
    /**
     * Boxed Booleans so they can stay null; the constructors that take only a session id never
     * give them a value.
     */
    private Boolean showIcon;
    private Boolean switchSide;
    private Boolean lockSide;
    private String selectedProcessNumber;

    private String startProcessNumber;
    private String selectedProcessId;

    private boolean cancelSelectedSkill; //取消已选中的技能树

    private String startProcessId;
    private Map<String,String> startParams; // 传递给对话上下文使用的参数
    /**
     * When non-empty it also becomes the id returned by getId.
     */
    private String chatSessionId;
    /**
     * Returned as stored only while chatSessionId is null or empty; otherwise getId overwrites it
     * with the session id.
     */
    private String id;

    /**
     * Constructors that accept it turn null into SLIDEENV.MAIN, but setSlideEnv stores null as
     * given, and constructors without this argument leave it null.
     */
    private SLIDEENV slideEnv;

    /**
     * Filled from ParameterService.isSupportNewPortal in every constructor except the
     * three-argument one.
     */
    private Boolean newPortal;

    /**
     * String form of the assistant's long id made by StrUtils.longAsString; null if the assistant
     * lookup returned nothing.
     */
    private String assistantId;

    private String assistantName;
    private String introduce;
    private String openingSpeech;
    /**
     * Web URL that AgentService builds from the assistant's picture; stays null when the picture
     * is empty.
     */
    private String avatar;
    /**
     * Recomputed on every getAvatarWelcome call, so a value stored by setAvatarWelcome does not
     * survive the next read.
     */
    private String avatarWelcome;
    /**
     * False until set, while showAgreeIcon and enableInput start out true.
     */
    private boolean userAgree;
    private boolean showAgreeIcon = true;

    /**
     * 最新选中的控件
     */
    protected String activeControlId;
    /**
     * 被选中的控件
     */
    private JSONArray selectionControls;

    /**
     * 需要切换到的tab页
     */
    private String tabChangeTo;

    /**
     * Either the current request's user or the user for a given id, depending on the constructor;
     * null after the selection-control and three-argument constructors.
     */
    private ChatUser chatUser;
    private String userInput = null;
    private String loginUrl;
    private boolean isDs;
    private AudioModel audioModel;
    private boolean enableInput = true;
    private JSONObject chatInfo;
    private boolean defaultIframeInput = false;    // 表单默认是否启动内嵌AI

    /**
     * With no arguments the side flags and slideEnv stay null; only the portal flag, the chat user
     * and the default assistant are filled.
     */
    public GaiInitConfig() {
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        // 10000为通用助手
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * A null slideEnv falls back to SLIDEENV.MAIN before the same user and default-assistant
     * lookups as the no-argument constructor.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
        this.lockSide = lockSide;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * Looks up the assistant by id and copies its id, name, introduction and opening speech; if
     * the lookup returns null, all of these keep their earlier value, which is null in a new
     * object. The avatar is built only when the picture string is non-empty. An assistant without
     * a picture therefore leaves avatar null, and getAvatarWelcome then returns null unless the
     * name or the forced flag selects the built-in icon.
     */
    private void initGeneralAssistant(long assistantId) {
        Assistant assistant = AssistantService.getOne(assistantId);
        if (assistant != null) {
            this.assistantId = StrUtils.longAsString(assistant.getId());
            this.assistantName = assistant.getName();
            this.introduce = assistant.getIntroduce();
            this.openingSpeech = assistant.getOpeningSpeech();
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                this.avatar = AgentService.assemblyPictureWebUrl(picture);
            }
        }
    }

    /**
     * Stores the last active control and the selected controls, but looks up neither the chat user
     * nor an assistant, so chatUser and all assistant fields stay null.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId, String activeIdString, JSONArray selectionControls) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
        this.lockSide = lockSide;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.activeControlId = activeIdString;
        this.selectionControls = selectionControls;
    }


    /**
     * Side flags stay null; the user comes from the current request and the assistant is the
     * default one.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * Unlike the other constructors, the user is fetched for the given userId and the assistant
     * for the given assistantId instead of the defaults.
     */
    public GaiInitConfig(String chatSessionId, long assistantId, long userId) {
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser(userId);
        initGeneralAssistant(assistantId);
    }

    /**
     * Sets only the two flags and slideEnv and calls no service, so newPortal, lockSide, chatUser
     * and the assistant fields remain null.
     */
    public GaiInitConfig(boolean showIcon, boolean switchSide, SLIDEENV slideEnv) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
    }

    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public String getTabChangeTo() {
        return tabChangeTo;
    }

    public void setTabChangeTo(String tabChangeTo) {
        this.tabChangeTo = tabChangeTo;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public String getActiveControlId() {
        return activeControlId;
    }

    public void setActiveControlId(String activeControlId) {
        this.activeControlId = activeControlId;
    }

    public JSONArray getSelectionControls() {
        return selectionControls;
    }

    public void setSelectionControls(JSONArray selectionControls) {
        this.selectionControls = selectionControls;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getSelectedProcessNumber() {
        return selectedProcessNumber;
    }

    public void setSelectedProcessNumber(String selectedProcessNumber) {
        this.selectedProcessNumber = selectedProcessNumber;
    }

    public String getStartProcessNumber() {
        return startProcessNumber;
    }

    public void setStartProcessNumber(String startProcessNumber) {
        this.startProcessNumber = startProcessNumber;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SLIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    @Override
    public String toString() {
        // fastjson builds the JSON from the getters, so printing this object also copies
        // chatSessionId into id and recomputes avatarWelcome, which reads the current
        // RequestContext.
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }

    public Boolean getNewPortal() {
        return newPortal;
    }

    public void setNewPortal(Boolean newPortal) {
        this.newPortal = newPortal;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Chooses the built-in icon in three cases: the avatar URL contains the file name
     * Cosmic_48_48.png ignoring case, the assistant name is one of the default assistant names, or
     * GaiParamConfigService forces it. Otherwise the welcome avatar is the plain avatar, possibly
     * null. For example, an avatar ending in cosmic_48_48.png matches, and the result becomes the
     * domain context URL plus the fixed icon path, Cosmic_84_84.png and a kdcdc query.
     */
    public String getAvatarWelcome() {
        String cosmic84 = "Cosmic_48_48.png";
        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(this.getAvatar(),cosmic84)
            || Arrays.asList(AssistantService.getDefaultAssistantNameArr()).contains(this.getAssistantName())
            || GaiParamConfigService.forceShowXKIcon()) {
            cosmic84 = "Cosmic_84_84.png";
            // Needs a current RequestContext at this point, because its account id is appended as
            // the kdcdc query value.
            avatarWelcome = PictureAvatarService.getDomainContextUrl() + "/kingdee/gai/images/pc/icon/"+cosmic84+"?kdcdc=" + RequestContext.get().getAccountId();
        } else {
            avatarWelcome = getAvatar();
        }
        return avatarWelcome;
    }

    public void setAvatarWelcome(String avatarWelcome) {
        this.avatarWelcome = avatarWelcome;
    }

    public boolean isUserAgree() {
        return userAgree;
    }

    public void setUserAgree(boolean userAgree) {
        this.userAgree = userAgree;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }

    public void setChatUser(ChatUser chatUser) {
        this.chatUser = chatUser;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getId() {
        // The double negation means that a null or empty chatSessionId returns the stored id
        // untouched; otherwise the session id is copied into id first. For example, with
        // chatSessionId "s1" and setId("x"), this returns "s1" and id is now "s1".
        if (!org.apache.commons.lang3.StringUtils.isNotEmpty(this.getChatSessionId())) {
            return id;
        }

        this.id = this.getChatSessionId();
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public boolean isDs() {
        return isDs;
    }

    public void setDs(boolean ds) {
        isDs = ds;
    }

    public AudioModel getAudioModel() {
        return audioModel;
    }

    public void setAudioModel(AudioModel audioModel) {
        this.audioModel = audioModel;
    }

    public boolean isShowAgreeIcon() {
        return showAgreeIcon;
    }

    public void setShowAgreeIcon(boolean showAgreeIcon) {
        this.showAgreeIcon = showAgreeIcon;
    }

    public boolean isEnableInput() {
        return enableInput;
    }

    public void setEnableInput(boolean enableInput) {
        this.enableInput = enableInput;
    }

    public JSONObject getChatInfo() {
        return chatInfo;
    }

    public void setChatInfo(JSONObject chatInfo) {
        this.chatInfo = chatInfo;
    }

    public boolean isDefaultIframeInput() {
        return defaultIframeInput;
    }

    public void setDefaultIframeInput(boolean defaultIframeInput) {
        this.defaultIframeInput = defaultIframeInput;
    }

    /**
     * Pairs the asr and tts values; both are null after the no-argument constructor until set.
     */
    public static class AudioModel {
        private String asr;
        private String tts;

        public AudioModel() {
        }

        public AudioModel(String asr, String tts) {
            this.asr = asr;
            this.tts = tts;
        }

        public String getAsr() {
            return asr;
        }

        public void setAsr(String asr) {
            this.asr = asr;
        }

        public String getTts() {
            return tts;
        }

        public void setTts(String tts) {
            this.tts = tts;
        }
    }
    /**
     * False under every constructor until the setter is called.
     */
    public boolean isCancelSelectedSkill() {
        return cancelSelectedSkill;
    }

    public void setCancelSelectedSkill(boolean cancelSelectedSkill) {
        this.cancelSelectedSkill = cancelSelectedSkill;
    }
}
