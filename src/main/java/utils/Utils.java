package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Utils {

    /**
     * The preference that holds the language the user chose for the app.
     */
    public static final String PREF_APP_LANGUAGE = "app_language";

    /**
     * Returns the id of the drawable with this name, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Returns the app's language: the saved setting, else the device's.
     */
    public static String getAppLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_APP_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Makes the context's resources use this language.
     */
    public static void applyAppLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
