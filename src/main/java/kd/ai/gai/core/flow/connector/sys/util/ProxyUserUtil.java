/*
 * Builds a RequestContext that acts as another, proxy user while keeping the caller's account,
 * tenant, trace id, tenant code and user agent. A proxy user given as a string is resolved to a
 * bos_user record and turned into a small map of id, name, type, open id and department. That map
 * is cached in a shared static cache keyed by account, tenant and the proxy string. The context is
 * then built from the map, so the database is queried only on a cache miss.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.flow.data.LocalCache;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Triple;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 创建代理用户的RequestContext
 */
public class ProxyUserUtil {

    /**
     * 用户的缓存项
     */
    private static final LocalCache<Triple<String, String, String>, Map<String, Object>> USER_CACHE = new LocalCache<>(1000);

    /**
     * Fields loaded for each user; the entry-entity fields feed the department choice in
     * loadUserInfo.
     */
    public static final String SELECTED_FIELDS ="id,name,number,username,usertype,phone,useropenid,entryentity.ispartjob,entryentity.dpt_id";
    public static final String USER_TYPE = "usertype";
    public static final String USER_OPENID = "useropenid";
    public static final String NAME = "name";
    public static final String IS_PART_JOB = "ispartjob";
    public static final String DPT_ID = "dpt_id";
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 根据当前RequestContext，克隆创建一个代用户的RequestContext
     */
    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user) {
        // The caller's language is carried over to the proxy context.
        return createRequestContext(ctx, proxy_user, ctx.getLang());
    }

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user, Lang lang) {
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        // Account and tenant are part of the key, so the same proxy string in different tenants
        // resolves separately.
        Triple<String, String, String> key = new Triple<>(accountId, tenantId, proxy_user);

        Map<String, Object> user = USER_CACHE.get(key);
        if (user == null) {
            // get throws when no single user matches, so a failed lookup is never cached and is
            // retried on the next call.
            user = get(proxy_user);
            USER_CACHE.put(key, user);
        }
        return createRequestContext(ctx, user, lang);
    }


    /**
     * 创建一个代理用户的RequestContext
     */
    public static RequestContext createRequestContext(RequestContext current, Map<String,Object> user, Lang lang) {
        String accountId = current.getAccountId();
        String tenantId = current.getTenantId();
        String userId = D.s(user.get("id"));

        // Account and tenant come from the current context, while identity comes from the user
        // map.
        RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get("name")));

        rc.setTraceId(current.getTraceId());
        rc.setTenantCode(current.getTenantCode());
        rc.setUserAgent(current.getUserAgent());

        rc.setUserType(D.s(user.get(USER_TYPE)));
        rc.setUserOpenId(D.s(user.get(USER_OPENID)));
        rc.setUid(String.valueOf(userId));

        rc.setLang(lang);

        // The org id is set only when loadUserInfo found a department on a non-part-time entry;
        // otherwise it is left as created.
        Object dpt_id = user.get(DPT_ID);
        if(dpt_id != null) {
            rc.setOrgId(D.l(dpt_id));
        }
        return rc;
    }

    /**
     * Copies the selected fields into the plain map used as the cache value. Only entry rows not
     * marked part-time set dpt_id, and a later such row overwrites an earlier one, so with two
     * main-job rows the last one wins.
     */
    public static Map<String,Object> loadUserInfo(DynamicObject info) {
        Map<String,Object> user = new HashMap<>();
        user.put("id", info.getPkValue());
        user.put(NAME, info.getString(NAME));
        user.put(USER_TYPE, info.getString(USER_TYPE));
        user.put(USER_OPENID, info.getString(USER_OPENID));
        DynamicObjectCollection entryentity = info.getDynamicObjectCollection(ENTRYENTITY);
        for(DynamicObject entry : entryentity) {
            boolean ispartjob = entry.getBoolean(IS_PART_JOB);
            if(!ispartjob) {
                user.put(DPT_ID, entry.getLong(DPT_ID));
            }
        }
        return user;
    }

    public static Map<String,Object> get(String proxy_user) {
         DynamicObject user;
        // A value matching the integer type is tried as id, number or phone; anything else is
        // tried as number or username.
        if(DataTypeEqualsUtil.isMatchType(proxy_user,"integer")) {
            user = getByInteger(proxy_user);
        } else {
            user = getByString(proxy_user);
        }
        if (user != null) {
            return loadUserInfo(user);
        }
        // Reached only when getByInteger finds nothing, because getByString throws its own errors
        // first.
        throw new KDBizException(ResManager.loadKDString("未找到代理用户%1$s!", "ProxyUserUtil_0", "ai-gai-core", new Object[] { proxy_user }));
    }

    private static DynamicObject getByInteger(String proxy_user) {
        // For input "1001", a user with id 1001, with number "1001" or with phone "1001" each
        // matches; more than one match is an error, not a choice.
        QFilter filter = new QFilter("id", "=", D.l(proxy_user))
                .or(new QFilter("number", "=", proxy_user))
                .or(new QFilter("phone", "=", proxy_user));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECTED_FIELDS, new QFilter[] { filter });
        if (users.length > 1) {
            throw new KDBizException(ResManager.loadKDString("根据ID、工号或手机号: %1$s,找到多个代理用户。", "ProxyUserUtil_3", "ai-gai-core", new Object[] { proxy_user }));
        }
        return users.length == 1 ? users[0] : null;
    }

    private static DynamicObject getByString(String proxy_user) {
        QFilter filter = new QFilter("number", "=", proxy_user)
                .or(new QFilter("username", "=", proxy_user));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECTED_FIELDS, new QFilter[] { filter });
        // Exactly one match is required; zero and several matches both throw, with distinct
        // messages.
        if (users.length == 1) {
            return users[0];
        } else if (users.length == 0) {
            throw new KDBizException(ResManager.loadKDString("根据工号或用户名: %1$s,没有找到代理用户。", "ProxyUserUtil_1", "ai-gai-core", new Object[] { proxy_user }));
        } else {
            throw new KDBizException(ResManager.loadKDString("根据工号或用户名: %1$s,找到多个代理用户。", "ProxyUserUtil_2", "ai-gai-core", new Object[] { proxy_user }));
        }
    }

    /**
     * Clears the cache shared by all callers, even though it is declared on an instance.
     */
    public void clearCollection() {
        USER_CACHE.clear();
    }

}
