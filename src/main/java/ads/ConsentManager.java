/*
 * Settles, once, whether consent to personalised ads applies and gives back the stored state. The
 * constructor, reached through getInstance (AdManager calls it when it is made), writes a state
 * only while Prefs still holds unknown, so a settled state outlives new instances. getConsentState
 * and hasConsent read it back from Prefs on every call.
 */
package ads;

import android.content.Context;

import util.AppLog;
import util.Prefs;

/**
 * The user's consent to personalised ads. No consent service or form runs here, so the state is
 * settled from the region the first time it is asked for and kept in Prefs
 * ("adConsentState"): consent is required in the European Economic Area and not required
 * elsewhere. States: 0 unknown, 1 not required, 2 required (not obtained yet), 3 obtained.
 */
public class ConsentManager {
    private static final int CONSENT_UNKNOWN = 0;
    private static final int CONSENT_NOT_REQUIRED = 1;
    private static final int CONSENT_REQUIRED = 2;
    private static final int CONSENT_OBTAINED = 3;

    private static final String KEY_CONSENT_STATE = "adConsentState";
    private static ConsentManager instance;

    private final Context appContext;

    private ConsentManager(Context appContext) {
        this.appContext = appContext;
        // A state that is already settled is kept; only the unknown default triggers the region
        // check.
        if (Prefs.getInstance(appContext).getInt(KEY_CONSENT_STATE, CONSENT_UNKNOWN) == CONSENT_UNKNOWN) {
            // Only 1 or 2 can be chosen here.
            int state = AppLog.isInEea(appContext) ? CONSENT_REQUIRED : CONSENT_NOT_REQUIRED;
            Prefs.getInstance(appContext).putString(KEY_CONSENT_STATE, String.valueOf(state));
            AppLog.logInfo("ConsentManager", "consent state " + state);
        }
    }

    /**
     * One instance per application; a new application (as after a restart) gets a new one.
     */
    public static synchronized ConsentManager getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Compared by identity, as in AdManager.getInstance; no release is needed because the
        // object holds nothing but the context.
        if (instance == null || instance.appContext != appContext) {
            instance = new ConsentManager(appContext);
        }
        return instance;
    }

    /**
     * True once the consent state is known: the manager settles it when it is made.
     */
    public static synchronized boolean isConsentReady() {
        return instance != null;
    }

    public int getConsentState(Context ctx) {
        // Reads Prefs on every call through the given context, so it returns whatever is stored at
        // that moment.
        return Prefs.getInstance(ctx).getInt(KEY_CONSENT_STATE, CONSENT_UNKNOWN);
    }

    /**
     * True only when the user has given consent (state obtained).
     */
    public boolean hasConsent(Context ctx) {
        return getConsentState(ctx) == CONSENT_OBTAINED;
    }
}
