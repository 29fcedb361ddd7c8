/*
 * Sets up the whole app once per process, before any activity runs: it initializes
 * PreferenceManager with the application context and creates the shared PersistencesCookies
 * instance that the static accessors expose.
 */
package br.com.branenix.carnavalrio2018;

import android.app.Application;

import br.com.branenix.carnavalrio2018.util.PreferenceManager;

import com.github.rodlibs.persistentcookieokhttp3.PersistencesCookies;

public class AnalyticsApplication extends Application {

    private static PersistencesCookies persiCoockies;

    public static PersistencesCookies getCoockieInstance() {
        return persiCoockies;
    }

    public static void setCoockieInstance(PersistencesCookies persiCoockies) {
        AnalyticsApplication.persiCoockies = persiCoockies;
    }
    public static String TOKEN_FIREBASE;

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceManager.initialize(this);

        persiCoockies = new PersistencesCookies(this);

    }


}
