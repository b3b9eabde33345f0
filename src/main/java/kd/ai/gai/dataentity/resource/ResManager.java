/*
 * Hands every text lookup straight to the platform ResManager, passing the arguments on unchanged
 * as the same varargs array.
 */
package kd.ai.gai.dataentity.resource;

/**
 * GAI 多语言资源读取。Behaves as the host's kd.bos.dataentity.resource.ResManager, to which it
 * hands on: the text for the resource id in the current language, filled with the arguments.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return kd.bos.dataentity.resource.ResManager.loadKDString(text, resId, project, args);
    }
}
