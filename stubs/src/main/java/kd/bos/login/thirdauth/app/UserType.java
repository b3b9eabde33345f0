// Stand-in for the host platform enum kd.bos.login.thirdauth.app.UserType: how a third-party login
// names the user it authenticated.
package kd.bos.login.thirdauth.app;

public enum UserType {
    USER_ID,
    USER_NAME,
    MOBILE_PHONE,
    EMAIL
}
