/*
 * Android bound service that gives the account framework the binder of a lazily created
 * Authenticator, only when bound with the authenticator action; any other action gets null.
 */
package com.eltera.ice.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }


    /**
     * Builds the Authenticator on first use and reuses it for every later bind of this service
     * instance.
     */
    private Authenticator getAuthenticator() {
        if (authenticator == null)
            authenticator = new Authenticator(this);
        return authenticator;
    }
}
