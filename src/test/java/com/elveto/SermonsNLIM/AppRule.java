package com.elveto.SermonsNLIM;

import android.content.Context;

import com.elveto.stubserver.StubServerRule;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Each test is a fresh start of the app: the stub server runs with its data as the data file has it, and after the
 * test the app's singletons and the contexts it keeps are dropped, as a new process would have none (Robolectric
 * keeps the classes loaded).
 */
public class AppRule extends StubServerRule {
    @Override
    public Statement apply(Statement base, Description description) {
        Statement withServer = super.apply(base, description);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    withServer.evaluate();
                } finally {
                    TestApp.stopServices();
                    dropSingletons();
                }
            }
        };
    }

    private static void dropSingletons() throws Exception {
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
