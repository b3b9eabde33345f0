// Stand-in for the host platform class kd.bos.entity.CloudInfo: a cloud (group of applications).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class CloudInfo {
    private String id;
    private String number;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
