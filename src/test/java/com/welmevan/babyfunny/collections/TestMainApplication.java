package com.welmevan.babyfunny.collections;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;

import stubserver.StubServer;

/**
 * The app under Robolectric (robolectric.properties names it): the real MainApplication, with the
 * stub server started first on the port of the app's server_url setting, once per test JVM
 * (sandboxes have their own statics, so a taken port means it is already serving).
 */
public class TestMainApplication extends MainApplication {

    private static HttpServer server;

    @Override
    public void onCreate() {
        synchronized (TestMainApplication.class) {
            if (server == null) {
                try {
                    server = StubServer.start(Uri.parse(getString(R.string.server_url)).getPort());
                } catch (BindException e) {
                    // already serving: started by another Robolectric sandbox of this JVM
                } catch (IOException e) {
                    throw new IllegalStateException("stub server", e);
                }
            }
        }
        // The real handler ends the process: in the test JVM an uncaught exception is only printed
        // (BaseActivity keeps a handler that is already a CrashRestartHandler).
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(null) {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        super.onCreate();
    }
}
