/*
 * Stand-in for the CCAnalyse SDK's game account (CCAccount): sends nothing, records logins and
 * logouts in stubs.CallLog.
 */
package com.coco.analyse.game;

import stubs.CallLog;

public class CCAccount {

    private final String accountId;
    private String name;
    private int level;
    private String gameServer;
    private String accountType;

    private CCAccount(String accountId) {
        this.accountId = accountId;
    }

    public static CCAccount createAccount(String accountId) {
        return new CCAccount(accountId);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public static void accountLogin(CCAccount account) {
        CallLog.add("CCAccount.accountLogin", account.accountId, account.name, account.level,
                account.gameServer, account.accountType);
    }

    public static void accountLogout() {
        CallLog.add("CCAccount.accountLogout");
    }
}
