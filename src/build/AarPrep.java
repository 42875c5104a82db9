/*
 * Prepares Android library archives for a Maven build in one of two modes, picked by the argument
 * after the output root. Test mode only extracts the test AARs' classes. Main mode unpacks each
 * main AAR into its own directory and extracts its classes into the class output. When the app's
 * resources, assets or manifest are newer than the packaged resource file, it then runs aapt over
 * the app and library resource directories and writes one R class per library from aapt's symbol
 * table. The directory and file modification times carry the staleness state between runs, and
 * every helper reads the static TARGET, which main sets first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step that Maven has no plugin for: unpacks the Android libraries (AARs), puts their classes on the class
 * path, runs Debian's aapt over the app's resources and the libraries' resources, and writes each library's R class
 * with the ids aapt gave. Run by the exec plugin: {@code java src/build/AarPrep.java TARGET main AAPT FRAMEWORK_RES} in
 * generate-sources, {@code java src/build/AarPrep.java TARGET test} in generate-test-sources.
 */
public class AarPrep {
    /**
     * Build output root taken from the first argument; aars and every output path resolve against
     * it, so main must set it before anything else runs.
     */
    static Path TARGET;
    /** AARs whose classes are needed at run time but whose resources clash with androidx (slidinguppanel's support). */
    static final String CLASSES_ONLY = "com.android.support.";

    public static void main(String[] args) throws Exception {
        TARGET = Path.of(args[0]);
        // Drops the output root so the indices match the mode-first layout, e.g. "TARGET main AAPT
        // FW" becomes "main AAPT FW": args[1] is the aapt executable and args[2] the framework
        // package given to -I.
        args = java.util.Arrays.copyOfRange(args, 1, args.length);
        // Test mode needs classes only, so no unpacking, aapt run or R classes happen.
        if (args[0].equals("test")) {
            for (Path aar : aars("test")) {
                unzipClasses(aar, TARGET.resolve("aar-test-classes"));
            }
            return;
        }
        Path classes = TARGET.resolve("classes");
        Map<String, Path> resDirs = new LinkedHashMap<>();
        Map<String, Path> unpacked = new LinkedHashMap<>();
        for (Path aar : aars("main")) {
            // E.g. "foo-1.2.aar" gives the directory name "foo-1.2".
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = TARGET.resolve("aar").resolve(name);
            // Re-unpacks only when the directory is missing or older than the AAR; unzip stamps
            // the directory with the AAR's own time, so an unchanged AAR compares equal and is
            // skipped next run.
            if (!Files.isDirectory(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(aar, dir);
            }
            // Classes are extracted on every run, whether or not the AAR was re-unpacked.
            unzipClasses(aar, classes);
            // AARs whose names start with CLASSES_ONLY give classes only: their resources never
            // reach aapt and they get no R class.
            if (!name.startsWith(CLASSES_ONLY)) {
                unpacked.put(name, dir);
                if (Files.isDirectory(dir.resolve("res"))) {
                    resDirs.put(name, dir.resolve("res"));
                }
            }
        }
        Path gen = TARGET.resolve("generated-sources/r");
        Path apk = TARGET.resolve("resources.ap_");
        Path symbols = TARGET.resolve("aapt-symbols");
        // aapt reruns only if the packaged file is missing or some file under the app's res,
        // assets or manifest is newer than it.
        if (!Files.exists(apk) || newer(Path.of("src/main/res"), apk) || newer(Path.of("src/main/assets"), apk)
                || newer(Path.of("src/main/AndroidManifest.xml"), apk)) {
            Files.createDirectories(gen);
            Files.createDirectories(symbols);
            // -f overwrites outputs, -m creates package directories under the -J output, and
            // --auto-add-overlay lets the library -S directories add resources that the app's res
            // lacks.
            List<String> cmd = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                    "-M", "src/main/AndroidManifest.xml", "-I", args[2], "-J", gen.toString(), "-F", apk.toString(),
                    "--output-text-symbols", symbols.toString(), "-S", "src/main/res"));
            if (Files.isDirectory(Path.of("src/main/assets"))) {
                cmd.addAll(List.of("-A", "src/main/assets"));
            }
            for (Path res : resDirs.values()) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
            // inheritIO sends aapt's output to the build log.
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) {
                // Deleting the packaged file makes the next run see it as missing and run aapt
                // again, rather than trusting a file whose time may be newer than the sources.
                Files.deleteIfExists(apk);
                throw new IllegalStateException("aapt failed");
            }
            // R.txt in the symbols directory is the app's full symbol table with the final ids.
            writeLibraryRs(unpacked, symbols.resolve("R.txt"), gen);
        }
    }

    /**
     * Sorted, so class extraction and the order of -S arguments stay the same between runs; a
     * missing directory yields an empty list.
     */
    static List<Path> aars(String kind) throws IOException {
        Path dir = TARGET.resolve("aar-files").resolve(kind);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /**
     * True when any path in tree, tree itself included, was modified after than; a missing tree
     * gives false, and an unreadable time counts as newer so aapt reruns. Walking a single file
     * yields just that file, so this also works for the manifest.
     */
    static boolean newer(Path tree, Path than) throws IOException {
        if (!Files.exists(tree)) {
            return false;
        }
        long t = Files.getLastModifiedTime(than).toMillis();
        try (Stream<Path> s = Files.walk(tree)) {
            return s.anyMatch(p -> {
                try {
                    return Files.getLastModifiedTime(p).toMillis() > t;
                } catch (IOException e) {
                    return true;
                }
            });
        }
    }

    /**
     * Entry names are resolved under dir and existing files are overwritten; files that are not in
     * the archive are left in place.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // createDirectories covers an archive with no entries; the time is set last so that
        // writing the entries cannot move it past the AAR's time.
        Files.createDirectories(dir);
        Files.setLastModifiedTime(dir, Files.getLastModifiedTime(zip));
    }

    /** Extracts the .class files of the AAR's classes.jar and libs/*.jar into dir. */
    static void unzipClasses(Path aar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // The nested jar is read straight from the outer stream; e.g. "libs/x.jar" matches
                // but "libs/a/x.jar" does not.
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    extractJar(in, dir);
                }
            }
        }
    }

    static void extractJar(InputStream jar, Path dir) throws IOException {
        // Left unclosed because closing a ZipInputStream closes the stream beneath it, which would
        // end the outer AAR loop early.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Only .class files outside META-INF are copied, so e.g. META-INF/versions/... classes
            // are skipped.
            if (!e.isDirectory() && e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/")) {
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Each library's R.java, holding the names of its R.txt with the values aapt gave in the app's R.txt. */
    static void writeLibraryRs(Map<String, Path> libs, Path appSymbols, Path gen) throws IOException {
        // Maps "type name" to the value text from the app's table; a later duplicate line
        // overwrites an earlier one.
        Map<String, String> values = new HashMap<>();
        // Matches R.txt lines such as "int string title 0x7f0b0001" or "int[] styleable Box {
        // 0x7f010000, 0x7f010001 }": group 1 is int or int[], then type, name and value.
        Pattern line = Pattern.compile("(int(?:\\[\\])?) (\\w+) (\\w+) (.*)");
        for (String l : Files.readAllLines(appSymbols)) {
            Matcher m = line.matcher(l);
            if (m.matches()) {
                values.put(m.group(2) + " " + m.group(3), m.group(4));
            }
        }
        // A library that declares the app's own package is skipped, since aapt already writes that
        // R into gen.
        String appPackage = "com.obmetra.santali";
        for (Path dir : libs.values()) {
            Path rTxt = dir.resolve("R.txt");
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0) {
                continue;
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPackage)) {
                continue;
            }
            Map<String, StringBuilder> types = new LinkedHashMap<>();
            for (String l : Files.readAllLines(rTxt)) {
                Matcher m = line.matcher(l);
                if (!m.matches()) {
                    continue;
                }
                // Names a library lists but the app's table lacks are left out of that library's
                // R.
                String value = values.get(m.group(2) + " " + m.group(3));
                if (value == null) {
                    continue;
                }
                StringBuilder sb = types.computeIfAbsent(m.group(2), k -> new StringBuilder());
                // E.g. "int[] styleable Box { 0x7f010000 }" becomes "public static int[] Box = new
                // int[]{ 0x7f010000 };", while int lines copy the value unchanged.
                sb.append("    public static ").append(m.group(1)).append(' ').append(m.group(3)).append(" = ")
                        .append(m.group(1).equals("int") ? value : "new int[]" + value).append(";\n");
            }
            // One nested class per type, in order of first appearance in the library's R.txt; a
            // type with no matched names gets no class.
            StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                r.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            r.append("}\n");
            // Libraries that share a package write to the same R.java, so the last in aars order
            // is the one kept.
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, r.toString());
        }
    }

    /**
     * Returns the first package attribute found anywhere in the manifest text, or null if the file
     * is missing or has none.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }
}
