// Stand-in for the host platform class kd.bos.login.thirdauth.app.ThirdAppAuthtication: a
// third-party login plugin. The login asks each plugin whether it handles the request, then lets
// the first that does authenticate it.
package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

public abstract class ThirdAppAuthtication {
    public abstract boolean isNeedHandle(HttpServletRequest request, Account account);

    public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account account);
}
