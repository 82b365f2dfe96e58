/*
 * Loads and runs another program's main class inside a class loader built from the working
 * directory. main reads system properties that redirect output, turn on debug printing with a
 * shutdown hook, and install a security manager that logs who calls System.exit. It then
 * substitutes home-directory placeholders in the remaining arguments and invokes the target's
 * static main reflectively. A missing class exits with -4 after printing diagnostics, and any
 * other Exception exits with -3.
 */
package com.alvator.v3.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Launcher stub: builds a class path from the etc directory and the jars in the
 * ext and lib directories of the working directory, then invokes the main method
 * of the class named by the first argument with the remaining arguments.
 */
public class Main {
    private static final String ELX_STUB_EXIT_WATCHER = "elx.stub.exit.watcher";
    private static final String ELX_STUB_DEBUG = "elx.stub.debug";
    private static final String ELIXIR_HOME = "ELIXIR_HOME";
    /**
     * Jar file names found here are skipped by buildJars, matched exactly against the bare file
     * name.
     */
    private static HashSet<String> excludes = new HashSet<>();

    public static void main(String[] iargs) throws Exception {

        String elxHome      = getElxHome();
        String userHome     = System.getProperty("user.home");

        // Exits with -1 before reading any properties when no main class name is given.
        if (iargs.length == 0) {
            System.err.println("Usage: Main <main-class> ...");
            System.exit(-1);
        }

        // stdout and stderr redirection
        String outputFileName = System.getProperty("elx.stub.out");
        if (outputFileName != null) {
            try {
                // One stream serves both stdout and stderr, so their output interleaves in a
                // single file. If it cannot be opened, the message below still goes to the
                // original stderr.
                PrintStream out = new PrintStream(new FileOutputStream(outputFileName));
                System.setErr(out);
                System.setOut(out);
            } catch (IOException e) {
                System.err.println("Can't redirect output: "+e);
            }
        }

        // Both flags depend only on whether the property is present, so an empty value also turns
        // them on.
        boolean debug = System.getProperty(ELX_STUB_DEBUG) != null;

        boolean enableStubExitWatcher = System.getProperty(ELX_STUB_EXIT_WATCHER) != null;

        List<URL> classpath = new ArrayList<>();

        // Add etc directory to the class path
        File dir = new File(System.getProperty("user.dir")).getCanonicalFile();
        File etcDir = new File(dir, "etc");
        // etc goes in first because URLClassLoader searches its URLs in list order, so etc
        // resources win over same-named entries in the ext and lib jars.
        if (etcDir.exists() && etcDir.isDirectory()) {
            try {
                classpath.add(etcDir.toURI().toURL());
            } catch (MalformedURLException e) {
                System.err.println("Malformed url for: "+etcDir.getAbsolutePath());
            }
        }

        // Build class path manually.
        File extDir = new File(dir, "ext");
        buildJars(extDir, classpath);
        File libDir = new File(dir, "lib");
        buildJars(libDir, classpath);

        URL[] urls = classpath.toArray(new URL[0]);

        if (debug) {
            System.out.println("Classpath");
            for (URL url: urls) {
                System.out.println(url.getPath());
            }
        }

        if (debug) {
            Runtime.getRuntime().addShutdownHook(new StubShutdownHook());
        }

        if (enableStubExitWatcher) {
            try {
                System.setSecurityManager(new StubExitSecurityManager());
            } catch (Throwable t) {
                System.out.println("Unable to set StubExitSecurityManager: " + t);
            }
        }

        // The parent is the previous context loader, and parent-first delegation lets classes it
        // can see take precedence over these jars. The new loader is also made the context loader
        // so code that looks up classes through it can reach the jars.
        URLClassLoader loader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        try {
            // Passing true runs the target's static initializers now, so their failures surface in
            // the catch blocks below.
            Class<?> c = Class.forName(iargs[0], true, loader);
            Method method = c.getMethod("main", String[].class);
            String[] args = new String[iargs.length-1];

            // skip the main class name and replace the ${elx.home} and ${user.home} placeholders.
            for (int i = 0; i < args.length; i++) {
                // Every literal occurrence is replaced. For example, with elxHome "C:/elx",
                // "${elx.home}/conf" becomes "C:/elx/conf", and with an empty elxHome it becomes
                // "/conf".
                args[i] = iargs[i+1].replace("${elx.home}", elxHome);
                args[i] = args[i].replace("${user.home}", userHome);
            }

            // The array is wrapped in Object[] so it is passed as the single String[] parameter
            // rather than spread as varargs. An exception thrown by the target's main arrives as
            // InvocationTargetException and exits with -3.
            method.invoke(null, new Object[]{ args});
            if (debug)
                System.out.println("Main completed, program terminating");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            System.out.print("-- Diagnostics --");
            System.out.println("Args: ");
            for (String a : iargs)
                System.out.print("\""+a+"\" ");
            System.out.println();
            System.out.println("Classpath");
            for (URL url: urls) {
                System.out.println(url.getPath());
            }

            System.exit(-4);
        } catch (Exception t) {
            t.printStackTrace();
            System.exit(-3);
        }
    }

    /**
     * Does nothing when the path is not a directory or listFiles returns null. The ".jar" suffix
     * test is case-sensitive, and jars are added in whatever order listFiles returns them.
     */
    private static void buildJars(File jarDir, List<URL> classpath) {
        if (!jarDir.isDirectory())
            return;
        File[] files = jarDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".jar") && !excludes.contains(f.getName()))
                    try {
                        classpath.add(f.toURI().toURL());
                    } catch (MalformedURLException e) {
                        System.err.println("Malformed url for: "+f.getAbsolutePath());
                    }
            }
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * The elixir.home property wins, with backslashes turned into forward slashes. Otherwise the
     * ELIXIR_HOME variable is read only on Windows and returned unchanged, and the result falls
     * back to "".
     */
    private static String getElxHome() {
        String elxHome = System.getProperty("elixir.home");
        if (elxHome != null)
            return elxHome.replace("\\", "/");

        elxHome = "";
        if (isWindows()) {
            elxHome = System.getenv(ELIXIR_HOME);
            if (elxHome == null)
                elxHome = "";
        }

        return elxHome;
    }

    /**
     * Prints once when the JVM starts shutting down, whether main returned or System.exit was
     * called.
     */
    public static class StubShutdownHook extends Thread {
        public StubShutdownHook() {
            super("StubShutdownHook");
        }

        public void run() {
            System.out.println("ShutdownHook invoked...");
        }
    }

    /**
     * Its no-op permission checks let everything through. Because super.checkExit only consults
     * checkPermission, the exit still proceeds after the trace is printed.
     */
    public static class StubExitSecurityManager extends SecurityManager {

        @Override
        public void checkPermission(Permission permission) {

        }

        @Override
        public void checkPermission(Permission permission, Object o) {

        }

        @Override
        public void checkExit(int status) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            System.out.println("System.exit requested by:");
            // Prints at most ten frames, and the first frames are getStackTrace and checkExit
            // themselves.
            for (int i = 0, top = Math.min(10, stackTrace.length) ; i < top; i++) {
                System.out.println(stackTrace[i].getFileName() + ":" + stackTrace[i].getLineNumber());
            }
            super.checkExit(status);
        }
    }
}
