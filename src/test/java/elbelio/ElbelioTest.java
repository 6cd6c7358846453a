/*
 * JUnit tests for Elbelio that build small jars in a temporary folder, run Elbelio.main on them
 * with standard output and error captured, and then inspect the jars it writes. The tests cover
 * splitting into a resource jar and a class jar, the Class-Path of the class jar, the verbose
 * listing, the usage text and the error messages.
 */
package elbelio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElbelioTest {

    /**
     * Each test gets a fresh root folder, and the output jars are looked for next to the input jar
     * (sub/app.jar gives sub/app_c.jar).
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // 名前と内容の組からjarを作る (root.txtは無圧縮)
    private File makeJar(String path, String classPath, String... entries) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Main-Class", "app.Main");
        if (classPath != null) {
            manifest.getMainAttributes().putValue("Class-Path", classPath);
        }
        File file = new File(tmp.getRoot(), path);
        // Needed for nested paths such as sub/app.jar, which would otherwise fail to open.
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        // Entries come as name/content pairs, so an odd count throws at entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            ZipEntry entry = new ZipEntry(entries[i]);
            byte[] bytes = entries[i + 1].getBytes("UTF-8");
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws; this uncompressed entry is what the verbose test expects to
            // show 100%.
            if (entries[i].equals("root.txt")) {
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCrc(crc.getValue());
            }
            out.putNextEntry(entry);
            out.write(bytes);
            out.closeEntry();
        }
        out.close();
        return file;
    }

    private File makeAppJar(String path, String classPath) throws Exception {
        // The fixture holds a directory, a class, a resource in a package, a resource at the root
        // and a META-INF file, so every kind of entry is covered.
        return makeJar(path, classPath, "app/", "", "app/Main.class", "CAFEBABE", "app/hello.txt", "hello",
                "root.txt", "root", "META-INF/LICENSE", "license");
    }

    // mainを呼び、標準出力と標準エラーを返す
    private static String[] run(String... args) {
        // The original streams are restored in finally, so an exception from main does not leave
        // later tests writing into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            Elbelio.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { outBytes.toString(), errBytes.toString() };
    }

    private static List<String> names(JarFile jar) {
        // Sorting makes the assertions independent of the order in which Elbelio writes entries.
        return jar.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
    }

    private static String content(JarFile jar, String name) throws Exception {
        return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), "UTF-8");
    }

    @Test
    public void splitsClassesAndResources() throws Exception {
        run(makeAppJar("app.jar", null).getPath());

        JarFile resources = new JarFile(new File(tmp.getRoot(), "app_r.jar"));
        assertEquals(List.of("app/hello.txt", "root.txt"), names(resources));
        assertEquals("hello", content(resources, "app/hello.txt"));
        assertEquals("root", content(resources, "root.txt"));

        JarFile classes = new JarFile(new File(tmp.getRoot(), "app_c.jar"));
        // Directory entries and META-INF files end up in the class jar, next to the manifest.
        assertEquals(List.of("META-INF/LICENSE", "META-INF/MANIFEST.MF", "app/", "app/Main.class"), names(classes));
        assertEquals("CAFEBABE", content(classes, "app/Main.class"));
        assertEquals("app.Main", classes.getManifest().getMainAttributes().getValue("Main-Class"));
        // The resource jar is named by its bare file name, which a Class-Path resolves relative to
        // the class jar.
        assertEquals("app_r.jar", classes.getManifest().getMainAttributes().getValue("Class-Path"));
    }

    @Test
    public void putsResourceJarNameBeforeExistingClassPath() throws Exception {
        // 72バイトで折り返される長さのClass-Path
        String classPath = "lib/first-library-1.0.jar lib/second-library-2.0.jar lib/third-library-3.0.jar dep.jar";
        run(makeAppJar("sub/app.jar", classPath).getPath());

        JarFile classes = new JarFile(new File(tmp.getRoot(), "sub/app_c.jar"));
        // Reading the value back checks that the long, wrapped line is joined again and that the
        // resource jar comes first, separated by one space.
        assertEquals("app_r.jar " + classPath, classes.getManifest().getMainAttributes().getValue("Class-Path"));
    }

    @Test
    public void verboseListsEachEntry() throws Exception {
        List<String> lines = List.of(run("-verbose", makeAppJar("app.jar", null).getPath())[0].split(System.lineSeparator()));

        // The five fixture entries plus the manifest.
        assertEquals(6, lines.size());
        for (String line : lines) {
            assertTrue(line, line.matches(" *\\d+ +\\d+% \\S+"));
        }
        // "root" is 4 bytes and stored uncompressed, so it shows 100%; the empty directory shows 0
        // bytes and 0%, with the size right-aligned to eight characters.
        assertTrue(lines.contains("       4 100% root.txt"));
        assertTrue(lines.contains("       0   0% app/"));
    }

    @Test
    public void printsUsageWithoutJar() {
        // The unknown switch is warned about on stderr, and because no jar is given, the usage
        // text goes to stdout.
        String[] printed = run("-x");
        assertTrue(printed[0].startsWith("elbelio - split a jar file"));
        assertTrue(printed[0].contains("[usage] java -jar elbelio.jar xxxx.jar"));
        assertEquals("Unknown switch -x ignored." + System.lineSeparator(), printed[1]);
    }

    @Test
    public void refusesMissingFileAndJarWithoutResources() throws Exception {
        String missing = new File(tmp.getRoot(), "none.jar").getPath();
        assertEquals("File not found : " + missing + System.lineSeparator(), run(missing)[1]);

        String jar = makeJar("lib.jar", null, "lib/", "", "lib/Lib.class", "CAFEBABE").getPath();
        // A jar with no resources is reported on stdout, not stderr, and neither output jar is
        // created.
        assertEquals("Resource not found : " + jar + System.lineSeparator(), run(jar)[0]);
        assertFalse(new File(tmp.getRoot(), "lib_c.jar").exists());
        assertFalse(new File(tmp.getRoot(), "lib_r.jar").exists());
    }
}
