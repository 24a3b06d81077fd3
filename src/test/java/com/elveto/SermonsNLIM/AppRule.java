package com.elveto.SermonsNLIM;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.stubserver.StubServerRule;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Each test is a fresh start of the app on a device with free storage: the stub server runs with its data as the data
 * file has it, the services the test started are destroyed after it, and the app starts as in a new process (see
 * FreshApplication).
 */
public class AppRule extends StubServerRule {
    /**
     * The app's Application, started as in a new process: Robolectric keeps the classes loaded from test to test, so
     * the singletons and contexts that the previous test's app (or its late background threads) left are dropped
     * first. robolectric.properties names it.
     */
    public static class FreshApplication extends GlobalApplicationData {
        @Override
        public void onCreate() {
            try {
                dropSingletons();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    @Override
    public Statement apply(Statement base, Description description) {
        Statement withServer = super.apply(base, description);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    storage();
                    withServer.evaluate();
                } finally {
                    TestApp.stopServices();
                    awaitBackgroundWork();
                }
            }
        };
    }

    /** A device with 4 GB of storage, half of it free, whose media store lists none of the app's cache files. */
    private static void storage() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * Lets the app's background threads finish their work (10 s at most), so that none of them talks to the server
     * or the app's singletons during the next test. The loopback proxies' accept loops never finish and don't count.
     */
    private static void awaitBackgroundWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue()).anyMatch(frame ->
                        frame.getClassName().startsWith("com.elveto.") && !frame.getClassName().contains("Proxy")
                                && !frame.getClassName().startsWith("com.elveto.stubserver.")))) {
            Thread.sleep(20);
        }
    }

    static void dropSingletons() throws Exception {
        Path classes = Paths.get("target", "classes", "com", "elveto");
        String dir = System.getProperty("build.dir");
        if (dir != null) {
            classes = Paths.get(dir, "classes", "com", "elveto");
        }
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.getParent().getParent().relativize(file).toString();
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                        false, AppRule.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && (field.getType().getName().startsWith("com.elveto.")
                            || Context.class.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }
}
