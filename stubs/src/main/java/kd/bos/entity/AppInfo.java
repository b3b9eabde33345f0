// Stand-in for the host platform class kd.bos.entity.AppInfo: an application's id, number, name,
// description, cloud and home page.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private String appId;
    private String number;
    private LocaleString name;
    private LocaleString description;
    private String cloudNum;
    private String homeId;
    private String homeNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The app's number, the key other services use for it. */
    public String getAppId() {
        return appId != null ? appId : number;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public void setHomeNum(String homeNum) {
        this.homeNum = homeNum;
    }
}
