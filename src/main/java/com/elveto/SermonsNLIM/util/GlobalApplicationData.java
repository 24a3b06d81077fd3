/*
 * Application subclass that sets up process-wide state at startup: the backend MainManager, the
 * display locale, the WebView user agent, the screen density, a Handler and a wrapper around the
 * default uncaught-exception handler. Other code reads this state through static getters, which
 * return null or 0 until onCreate has run. Exiting notifies the backend, broadcasts EXIT_MESSAGE
 * and can send the user to the home screen, and suggestExitApp asks the user first. onTerminate
 * runs the same exit and then tears down the backend manager.
 */
package com.elveto.SermonsNLIM.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.activities.RichPushActivity;
import com.elveto.SermonsNLIM.activities.WebViewActivity;
import com.elveto.SermonsNLIM.ui.NotificationHelper;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.MainManager;
import com.elveto.playanywhere_backend_v3.managers.TagManager;
import com.elveto.playanywhere_backend_v3.tags.ConsumerTag;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.Locale;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * GUI Global Application Data
 */

@ReportsCrashes(formKey = "",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.crash_toast_text, mailTo = "crash-reports@mail.example")
public class GlobalApplicationData extends Application {

    public static final String TAG = "GlobalApplicationData";

    /**
     * Intent action that exitApp broadcasts to receivers listening for the app's shutdown.
     */
    public static final String EXIT_MESSAGE = "com.elveto.SermonsNLIM.exit";

    private static MainManager mainBackendManager;

    public static boolean home = false;
    public static boolean useLoopBack = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built with no Looper binds to the thread running onCreate, so work posted
        // through getHandler runs on that thread.
        handler = new Handler();

        // Kept in the static field behind getContext; exitApp uses it to launch the home screen
        // and suggestExitApp's yes button passes it to exitApp.
        context = this.getApplicationContext();

        // init backend.
        mainBackendManager = new MainManager(this,
                                             MainActivity.class,
                                             NotificationHelper.getInstance(),
                                             RichPushActivity.class,
                                             WebViewActivity.class,
                                             true);

        // language init
        if (!TextUtils.isEmpty(PersistentConfiguration.getInstance().getAppThemeLangSelected())) {
            // A saved language overrides the system one. Any failure here is logged and startup
            // carries on with the locale left as it was.
            try {
                Locale locale = new Locale(PersistentConfiguration.getInstance().getAppThemeLangSelected());
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // The new locale is applied to the resources of the backend's GLOBALCONTEXT, not
                // to this Application's own resources.
                com.elveto.playanywhere_backend_v3.config.Configuration.GLOBALCONTEXT.getResources()
                    .updateConfiguration(config,
                        com.elveto.playanywhere_backend_v3.config.Configuration.GLOBALCONTEXT.getResources()
                            .getDisplayMetrics());
            } catch (Throwable t) {
                t.printStackTrace();
                Logger.log(TAG, "GAD language", t);
            }
        } else {
            // With no saved language, a "language" tag is reported only on the first start or when
            // the system language has changed. Example: stored "en" and system "de" stores "de"
            // and reports it; the next start in "de" reports nothing.
            Locale locale = Resources.getSystem().getConfiguration().locale;
            String langStart = PersistentConfiguration.getInstance().getOsLangLastStart();
            if (TextUtils.isEmpty(langStart) ||
                    !langStart.equals(locale.getLanguage())) {
                // remember last language app started in
                PersistentConfiguration.getInstance().setOsLangLastStart(locale.getLanguage());
                TagManager.getInstance().reportTag(new ConsumerTag("language", locale.getLanguage()));
            }
        }

        // A WebView is built only to read its default user agent string, which getUserAgent later
        // returns.
        setUserAgent(new WebView(context).getSettings().getUserAgentString());

        deviceDensity = this.getResources().getDisplayMetrics().densityDpi;


        // The previous handler is captured before it is replaced so the wrapper can pass each
        // crash on to it after logging, keeping the platform's normal crash handling.
        final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                android.util.Log.d("UEH", "uncaughtException");

                ex.printStackTrace();
                Logger.log(TAG, "uncaught exception", ex);

                ueh.uncaughtException(thread, ex);
            }
        });
    }

    private static String userAgent;


    public static void setUserAgent(String ua) {
        userAgent = ua;

    }

    public static String getUserAgent() {
        return userAgent;
    }


    private static int deviceDensity;

    public static Context context;

    private static Handler handler;

    public static Context getContext() {
        return context;
    }


    public static int getDeviceDensity() {
        return deviceDensity;
    }


    public static Handler getHandler() {
        return handler;
    }

    public static void reset() {
    }

    public static void exitApp(Context context) {
        exitApp(context, true);
    }

    /**
     * Order: the backend's onExit runs first, then the EXIT_MESSAGE broadcast, then the optional
     * home-screen launch. The launch uses the static application context rather than the
     * parameter, so it needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static void exitApp(Context context, boolean gotoHome) {
        if (mainBackendManager != null) {
            mainBackendManager.onExit(context);
        }

        context.sendBroadcast(new Intent(EXIT_MESSAGE));

        if (gotoHome) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }

    }

    /**
     * Shows a cancelable dialog. "Yes" calls exitApp with the static application context, not the
     * activity, and "no" only cancels the dialog.
     */
    public static void suggestExitApp(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.alert_dialog_exit_app, null);

        AlertDialog.Builder exitDialog = new AlertDialog.Builder(activity);

        exitDialog.setTitle(activity.getString(R.string.exit));
        exitDialog.setView(dialogView);
        exitDialog.setCancelable(true);

        exitDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                GlobalApplicationData.exitApp(context);
            }
        });

        exitDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        exitDialog.show();
    }


    /**
     * Runs only if onCreate set the context. The manager is nulled after onTerminate so a later
     * exitApp skips its onExit.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        if (context != null) {
            exitApp(context);

            if (mainBackendManager != null) {
                mainBackendManager.onTerminate(context);
                mainBackendManager = null;
            }
        }
    }
}
