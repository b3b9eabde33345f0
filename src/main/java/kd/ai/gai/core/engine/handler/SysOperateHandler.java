/*
 * Resolves an action name to a concrete IGPTAction class in one package and runs a new instance of
 * it. invokeAction calls findAction, which reads a name-to-class map that knownActions builds once
 * by scanning the package with Reflections. The new instance then receives the action name and the
 * params. An unknown name and a class that cannot be built both surface as KDBizException.
 */
package kd.ai.gai.core.engine.handler;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;

/**
 * The system operations of this module. A Java-plugin node whose class is this handler does not
 * call a business app: its action name names one of the module's own actions under
 * kd.ai.gai.core.engine.sys.action (query executors, bill save, workflow facts, ...), by simple
 * class name (case ignored) or by full class name, and that action runs here with the node's
 * parameters. Only classes of that package can be named.
 */
public class SysOperateHandler implements IGPTAction {

    private static final Log log = LogFactory.getLog(SysOperateHandler.class);

    private static final String SYS_ACTION_PACKAGE = "kd.ai.gai.core.engine.sys.action";

    /**
     * Maps full class name to class. It is null until the first lookup, then assigned once and
     * read without locking, which is why it is volatile; nothing here ever resets it, so the
     * package is scanned only once.
     */
    private static volatile Map<String, Class<? extends IGPTAction>> actions;

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Class<? extends IGPTAction> actionClass = findAction(actionName);
        if (actionClass == null) {
            throw new KDBizException(Errors.operationNotExistedError(actionName));
        }
        IGPTAction action;
        try {
            // A new instance is made for every call. A class without a usable no-arg constructor
            // ends here as instanceHandlerError.
            action = actionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            log.error("system operation {} cannot be created", actionClass.getName(), e);
            throw new KDBizException(Errors.instanceHandlerError(actionClass.getName()));
        }
        log.info("system operation {} runs as {}", actionName, actionClass.getName());
        // The action receives the name as the node sent it, untrimmed. A null params becomes a
        // fresh mutable map, so the action may add entries.
        Map<String, String> result = action.invokeAction(actionName,
                params == null ? new HashMap<>() : params);
        // A null answer becomes an empty map, so callers never get null.
        return result == null ? Collections.emptyMap() : result;
    }

    private static Class<? extends IGPTAction> findAction(String actionName) {
        // A null or blank name finds nothing, which invokeAction reports as
        // operationNotExistedError.
        if (StringUtils.isBlank(actionName)) {
            return null;
        }
        String name = actionName.trim();
        Map<String, Class<? extends IGPTAction>> known = knownActions();
        // An exact full class name is tried first. Only then are simple names compared ignoring
        // case, so "savebill" would match a class named SaveBill in the package.
        Class<? extends IGPTAction> byFullName = known.get(name);
        if (byFullName != null) {
            return byFullName;
        }
        for (Class<? extends IGPTAction> candidate : known.values()) {
            if (candidate.getSimpleName().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }

    private static Map<String, Class<? extends IGPTAction>> knownActions() {
        // Double-checked lazy build: the volatile field is read once into a local, read again
        // under the class lock, and published only after the map is filled. Other threads
        // therefore see either null or the finished map.
        Map<String, Class<? extends IGPTAction>> map = actions;
        if (map == null) {
            synchronized (SysOperateHandler.class) {
                map = actions;
                if (map == null) {
                    map = new HashMap<>();
                    Set<Class<? extends IGPTAction>> types = new Reflections(SYS_ACTION_PACKAGE, new SubTypesScanner())
                            .getSubTypesOf(IGPTAction.class);
                    for (Class<? extends IGPTAction> type : types) {
                        // Interfaces and abstract types cannot be instantiated. The prefix ending
                        // in "." keeps out any type outside the package that the scan returns,
                        // including one in a package whose name merely starts the same way.
                        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())
                                && type.getName().startsWith(SYS_ACTION_PACKAGE + ".")) {
                            map.put(type.getName(), type);
                        }
                    }
                    actions = map;
                }
            }
        }
        return map;
    }
}
