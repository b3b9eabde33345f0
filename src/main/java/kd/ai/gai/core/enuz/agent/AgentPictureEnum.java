/*
 * Catalogues the avatar choices for an agent, each pairing a stored id with a display name, an
 * image path under /kingdee/gai/images/pc/agent/avatar and a background string. The first five
 * constants get their names from a MultiLangEnumBridge, so getName returns localized text. A01 to
 * A12 pass a plain string equal to their id, which getName returns unchanged. fromId turns a
 * stored id back into a constant.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum AgentPictureEnum {

    LIGHT_BLUE("light_blue",
            new MultiLangEnumBridge("浅蓝", "AgentPictureEnum_0", "ai-gai-core"),
            "/kingdee/gai/images/pc/agent/avatar/common_agent.png",
            "EAF6FF"),

    GREEN("green",
            new MultiLangEnumBridge("绿", "AgentPictureEnum_1", "ai-gai-core"),
            "/kingdee/gai/images/pc/agent/avatar/green.png",
            "DDFBFD"),
    ORANGE("orange",
            new MultiLangEnumBridge("橙", "AgentPictureEnum_2", "ai-gai-core"),
            "/kingdee/gai/images/pc/agent/avatar/orange.png",
            "FFF6EF"),
    DARK_BLUE("dark_blue",
            new MultiLangEnumBridge("深蓝", "AgentPictureEnum_3", "ai-gai-core"),
            "/kingdee/gai/images/pc/agent/avatar/dark_blue.png",
            "E4EAFF"),
    PINK("pink",
            new MultiLangEnumBridge("粉", "AgentPictureEnum_4", "ai-gai-core"),
            "/kingdee/gai/images/pc/agent/avatar/pink.png",
            "FFF2F6"),
    /**
     * Numbered avatars use the plain-string constructor, so their name is not localized and stays
     * the same as the id: A01 gives "a01".
     */
    A01("a01",
            "a01",
            "/kingdee/gai/images/pc/agent/avatar/a01.png",
            "EAF6FF"),
    A02("a02",
            "a02",
            "/kingdee/gai/images/pc/agent/avatar/a02.png",
            "EAF6FF"),
    A03("a03",
            "a03",
            "/kingdee/gai/images/pc/agent/avatar/a03.png",
            "EAF6FF"),
    A04("a04",
            "a04",
            "/kingdee/gai/images/pc/agent/avatar/a04.png",
            "FFF6EF"),
    A05("a05",
            "a05",
            "/kingdee/gai/images/pc/agent/avatar/a05.png",
            "FFF6EF"),
    A06("a06",
            "a06",
            "/kingdee/gai/images/pc/agent/avatar/a06.png",
            "FFF6EF"),
    A07("a07",
            "a07",
            "/kingdee/gai/images/pc/agent/avatar/a07.png",
            "EAF6FF"),
    A08("a08",
            "a08",
            "/kingdee/gai/images/pc/agent/avatar/a08.png",
            "EAF6FF"),
    A09("a09",
            "a09",
            "/kingdee/gai/images/pc/agent/avatar/a09.png",
            "EAF6FF"),
    A10("a10",
            "a10",
            "/kingdee/gai/images/pc/agent/avatar/a10.png",
            "DDFBFD"),
    A11("a11",
            "a11",
            "/kingdee/gai/images/pc/agent/avatar/a11.png",
            "DDFBFD"),
    A12("a12",
            "a12",
            "/kingdee/gai/images/pc/agent/avatar/a12.png",
            "DDFBFD")
    ;

    private final String id;
    /**
     * Set only by the plain-string constructor and left null for the bridge constants. Each
     * constructor fills just one of name and bridge, which is why neither can be final.
     */
    private String name;
    private final String picture;

    private final String background;
    private MultiLangEnumBridge bridge;

    AgentPictureEnum(String id, String name, String picture, String background) {
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.background = background;
    }

    AgentPictureEnum(String id, MultiLangEnumBridge bridge, String picture, String background) {
        this.id = id;
        this.bridge = bridge;
        this.picture = picture;
        this.background = background;
    }

    public String getId() {
        return id;
    }

    /**
     * Falls back to the bridge when name is null or empty. For GREEN, name is null, so the
     * localized bridge text is returned; for A05 it returns "a05".
     */
    public String getName() {
        if(StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getBackground() {
        return background;
    }

    /**
     * Scans values() in order, comparing ids case-sensitively. It returns null when nothing
     * matches, including for a null id or "A01", so callers must check the result.
     */
    public static AgentPictureEnum fromId(String id){
        for (AgentPictureEnum e : values()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }
}
