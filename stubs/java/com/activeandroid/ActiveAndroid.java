/*
 * Stand-in for ActiveAndroid's ActiveAndroid class: a small working replacement written for this
 * project. It opens one SQLite database through SQLiteOpenHelper and maps the app's transaction
 * calls onto it.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Table;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Entry point. The Application calls initialize(Context) in onCreate; calling it again (for example
 * with a new Application in the next test) closes the previous database and resets all static
 * state first.
 *
 * Model classes are found by scanning the class path under the application's package name
 * (Context.getPackageName()) for non-abstract Model subclasses annotated with @Table; their tables
 * are created at once, because the app's SQL names tables it has not touched yet (for example the
 * Validates sub-select in Merchant). Any model the scan misses gets its table on first use through
 * Cache.getTableInfo.
 *
 * Transactions are SQLiteDatabase's own, so they belong to the calling thread: updaters running on
 * worker threads each get their own, and other threads wait for the database meanwhile.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper sHelper;
    static volatile SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        // ActiveAndroid ignores a second initialize; this stub closes the old database and starts
        // over.
        dispose();
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Cache.setContext(appContext);
        sHelper = new SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created from the models below, with IF NOT EXISTS.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sDatabase = sHelper.getWritableDatabase();
        // ActiveAndroid creates tables in the helper's onCreate, only for a new database; here
        // every initialize creates any missing ones.
        for (Class<? extends Model> type : scanModels(appContext.getPackageName())) {
            Cache.getTableInfo(type);
        }
    }

    /**
     * Closes the database and forgets the context and table descriptions.
     */
    public static synchronized void dispose() {
        Cache.clear();
        sDatabase = null;
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
    }

    /**
     * The open database; throws IllegalStateException before initialize.
     */
    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = sDatabase;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Commits when setTransactionSuccessful was called in this thread's transaction, else rolls back.
     */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    private static List<Class<? extends Model>> scanModels(String packageName) {
        ClassLoader loader = ActiveAndroid.class.getClassLoader();
        String path = packageName.replace('.', '/');
        Set<String> classNames = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    collectFromDirectory(new File(url.toURI()), packageName, classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Cannot scan " + packageName + " for models", e);
        }

        List<Class<? extends Model>> models = new ArrayList<>();
        for (String className : classNames) {
            Class<?> type;
            try {
                type = Class.forName(className, false, loader);
            } catch (Throwable e) {
                // A class whose dependencies are missing cannot be a model we can use.
                continue;
            }
            if (Model.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())
                    && type.isAnnotationPresent(Table.class)) {
                models.add(type.asSubclass(Model.class));
            }
        }
        return models;
    }

    private static void collectFromDirectory(File dir, String packageName, Set<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collectFromDirectory(file, packageName + "." + name, classNames);
            } else if (name.endsWith(".class")) {
                classNames.add(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }
}
