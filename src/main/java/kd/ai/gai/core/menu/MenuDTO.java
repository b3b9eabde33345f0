/*
 * Serializable data holder for one menu entry. The two filled constructors differ only in setting
 * billNumber, and every field can also be set one by one through the setters.
 */
package kd.ai.gai.core.menu;

import java.io.Serializable;

/**
 * 一个业务菜单（或应用首页）在菜单知识库中的记录：所属应用、菜单编码与名称、描述，以及知识库单据编号。
 * 序列化后的属性名 appId、appName、menuId、menuName 被生成菜单链接时读回。
 */
public class MenuDTO implements Serializable {

    /**
     * Kept constant; changing it makes instances serialized before the change fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String appName;
    private String menuId;
    private String menuName;
    private String description;
    /**
     * Stays null unless the six-argument constructor or setBillNumber fills it.
     */
    private String billNumber;

    /**
     * Leaves all six fields null.
     */
    public MenuDTO() {
    }

    /**
     * Sets the five descriptive fields and leaves billNumber null.
     */
    public MenuDTO(String appId, String appName, String menuId, String menuName, String description) {
        this.appId = appId;
        this.appName = appName;
        this.menuId = menuId;
        this.menuName = menuName;
        this.description = description;
    }

    public MenuDTO(String appId, String appName, String menuId, String menuName, String description, String billNumber) {
        // Reuses the five-argument constructor so both paths fill the shared fields the same way.
        this(appId, appName, menuId, menuName, description);
        this.billNumber = billNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
