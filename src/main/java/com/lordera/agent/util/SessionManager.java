package com.lordera.agent.util;

/**
 * Role of the logged-in user for this process: 1 admin, 2 agent, 3 supervisor. It is set from the
 * stored user type at start and after each login or profile check.
 */
public class SessionManager {

    public static final int ADMIN = 1;
    public static final int AGENT = 2;
    public static final int SPV = 3;

    private static volatile int login = 0;
    private static volatile boolean isFirstOpen = false;

    private SessionManager() {
    }

    public static void setLogin(int type) {
        login = type;
    }

    public static int getLogin() {
        return login;
    }

    /**
     * True for every role except the given one, so isLoginNot(2) means "not an agent".
     */
    public static boolean isLoginNot(int type) {
        return login != type;
    }

    /**
     * Only the three known roles count; 0 means no role has been set yet.
     */
    public static boolean isLoginValid() {
        return login == ADMIN || login == AGENT || login == SPV;
    }

    public static boolean isAdmin() {
        return login == ADMIN;
    }

    public static boolean isAgent() {
        return login == AGENT;
    }

    public static boolean isSpv() {
        return login == SPV;
    }

    /**
     * The path segment of the role-scoped endpoints: "admin", "agent" or "spv". An unset role is
     * sent as admin, like the stored user type that defaults to 1.
     */
    public static String getAccountType() {
        switch (login) {
            case AGENT:
                return "agent";
            case SPV:
                return "spv";
            default:
                return "admin";
        }
    }

    public static boolean isIsFirstOpen() {
        return isFirstOpen;
    }

    public static void setIsFirstOpen(boolean firstOpen) {
        isFirstOpen = firstOpen;
    }
}
