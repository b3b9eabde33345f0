/*
 * Lists the environments a chat window can run in and parses a name string into one, falling back
 * to MAIN.
 */
package kd.ai.gai.core.enuz;

public enum SLIDEENV {
    PLAYGROUND,
    MAIN,
    BOS,
    BOS_EMBEDDED,
    CUSTOM,
    HOMEPAGE,
    AGENT,
    API_MSERVICE,
    ASSISTANT,
    BOS_DESIGNER,
    HTTP_API,
    OTHER,
    H5,
    // 简单的对话框，应用于一些下拉菜单中
    SIMPLE_CHAT,
    EMBEDDED,
    DEBUG_WORKFLOW,
    ACTION_CHAT,
    ;
    /**
     * Exact, case-sensitive match on the constant name; null, "main" or "playground" all give
     * MAIN.
     */
    public static SLIDEENV parse(String str){
        for (SLIDEENV slideenv: SLIDEENV.values()){
            if(slideenv.toString().equals(str)){
                return slideenv;
            }
        }
        return SLIDEENV.MAIN;
    }
}
