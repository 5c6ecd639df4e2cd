package session;

import oracle.idm.mobile.authenticator.pin.AppLockType;

/**
 * The app lock type in force (minimal copy for the identity SDK's callers).
 */
public class AppSession {
    private static final AppSession INSTANCE = new AppSession();
    private AppLockType lockType = AppLockType.NONE;

    public static AppSession getInstance() {
        return INSTANCE;
    }

    public AppLockType getLockType() {
        return lockType;
    }

    public void setLockType(AppLockType lockType) {
        this.lockType = lockType;
    }
}
