/*
 * Launches Main in a separate JVM against a fresh application folder and checks what it prints and
 * returns: placeholder substitution, output redirection, debug listing, exit watching and exit
 * codes. setUp builds etc/, lib/ and ext/ before each test, and run() starts the child with that
 * folder as its working directory and keeps its combined output.
 */
package com.alvator.v3.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Main in a child JVM from an application folder holding etc/, ext/ and lib/. */
class MainTest {
    private static final String MAIN = Main.class.getName();
    private static final String FIXTURE = Fixture.class.getName();

    /**
     * JUnit gives each test method its own temporary folder, so setUp always starts empty.
     */
    @TempDir
    Path app;
    private String out;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(app.resolve("etc"));
        Files.writeString(app.resolve("etc/fixture.txt"), "from etc");
        Files.createDirectories(app.resolve("ext"));
        Files.createDirectories(app.resolve("lib"));
        // A non-jar file in lib/ lets the debug test check that only jars are listed.
        Files.writeString(app.resolve("lib/notes.txt"), "not a jar");
        // Binary name to jar entry path, e.g. com.alvator.v3.stub.Fixture becomes
        // com/alvator/v3/stub/Fixture.class.
        String name = FIXTURE.replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(app.resolve("lib/app.jar")))) {
            jar.putNextEntry(new JarEntry(name));
            jar.write(Fixture.class.getResourceAsStream("/" + name).readAllBytes());
        }
        // ext/ gets an identical jar so its listing can be checked separately from lib/.
        Files.copy(app.resolve("lib/app.jar"), app.resolve("ext/extra.jar"));
    }

    /** Runs java -cp (Main's classes) with the given words; keeps the output in out. */
    private int run(String... words) throws Exception {
        // The child classpath is only the folder or jar Main was loaded from.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
        cmd.addAll(List.of(words));
        // Merging stderr keeps stack traces and diagnostics in out, where the failure tests look
        // for them.
        Process p = new ProcessBuilder(cmd).directory(app.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void launchesClassFromLibWithPlaceholdersReplaced() throws Exception {
        // Options before MAIN go to the JVM; the test expects C:\elx plus /data to come out as
        // C:/elx/data.
        assertEquals(0, run("-Delixir.home=C:\\elx", MAIN, FIXTURE, "${elx.home}/data", "${user.home}"), out);
        assertTrue(out.contains("arg:C:/elx/data\n"), out);
        assertTrue(out.contains("arg:" + System.getProperty("user.home") + "\n"), out);
        assertTrue(out.contains("etc:from etc"), out);
    }

    @Test
    void redirectsOutputToFile() throws Exception {
        Path file = app.resolve("out.txt");
        // The child's output should land in the named file, not on stdout.
        assertEquals(0, run("-Delx.stub.out=" + file, MAIN, FIXTURE, "hello"), out);
        assertFalse(out.contains("arg:hello"), out);
        assertTrue(Files.readString(file).contains("arg:hello"));
    }

    @Test
    void debugListsClassPathAndCompletion() throws Exception {
        assertEquals(0, run("-Delx.stub.debug", MAIN, FIXTURE), out);
        // Each classpath entry is expected on its own line, ending in the entry's path.
        assertTrue(out.contains("/etc/\n"), out);
        assertTrue(out.contains("/ext/extra.jar\n"), out);
        assertTrue(out.contains("/lib/app.jar\n"), out);
        assertFalse(out.contains("notes.txt"), out);
        assertTrue(out.contains("Main completed, program terminating"), out);
        assertTrue(out.contains("ShutdownHook invoked..."), out);
    }

    @Test
    void exitWatcherReportsCaller() throws Exception {
        // The code passed to System.exit in the child should become the process exit code.
        assertEquals(7, run("-Delx.stub.exit.watcher", MAIN, FIXTURE, "exit", "7"), out);
        assertTrue(out.contains("System.exit requested by:"), out);
    }

    @Test
    void errorPathsGiveTheirExitCodes() throws Exception {
        // Expected codes: 255 with no main class, 252 for an unknown class, 253 when the launched
        // main throws.
        assertEquals(255, run(MAIN), out);
        assertTrue(out.contains("Usage: Main <main-class>"), out);
        assertEquals(252, run(MAIN, "no.such.App"), out);
        assertTrue(out.contains("-- Diagnostics --"), out);
        assertEquals(253, run(MAIN, FIXTURE, "fail"), out);
        assertTrue(out.contains("fixture failed"), out);
    }
}
