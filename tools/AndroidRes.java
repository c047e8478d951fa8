// The build's Android resource step (run by exec-maven-plugin in generate-sources):
// unpacks the AARs (classes onto the class path, res compiled by aapt2), links them with src/main/res against the
// framework, keeps the ids of the given R.java (--stable-ids), checks them, writes the library R classes and
// Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Drives the aapt2 command line through one fixed sequence. It unpacks each AAR once and copies
 * its classes, compiles the resources of the main AARs and of src/main/res into flat zips, writes
 * a stable-id file from the app's R.java, and links everything into one resource APK plus an
 * R.txt. It then compares ids and emits the library R sources and the test config. The statics
 * base, target, aapt2 and framework are set by main and read by the helpers and command lines. A
 * failing external command or any differing id ends the JVM through System.exit rather than an
 * exception.
 */
public class AndroidRes {
    static Path base = Paths.get("").toAbsolutePath(), target;
    static String aapt2 = "aapt2", framework;
    /**
     * Resource directories whose -vN qualifier exceeds this are deleted from unpacked AARs before
     * compiling, e.g. drawable-v31 goes and values-v29 stays.
     */
    static final int MAX_RES_VERSION = 29;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Arguments are key=value split at the first '=', so a value may itself contain '='; an
        // argument without '=' makes substring throw.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        target = Paths.get(opt.get("target")).toAbsolutePath();
        framework = opt.get("framework");
        Path appR = base.resolve(opt.get("appR"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path aarDir = target.resolve("aar"), flat = target.resolve("aapt/flat");
        Files.createDirectories(flat);

        List<Path> mainAars = readList(aarDir.resolve("main-aars.txt"));
        List<Path> testAars = new ArrayList<>(readList(aarDir.resolve("test-aars.txt")));
        // An AAR on both lists counts as main only, so its classes go to classes and its res is
        // linked.
        testAars.removeAll(mainAars);

        List<String> linkArgs = new ArrayList<>();
        Map<String, Path> libRtxt = new LinkedHashMap<>(); // package -> the AAR's own R.txt
        for (Path aar : concat(mainAars, testAars)) {
            boolean test = testAars.contains(aar);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            // unzip returns at once if the extracted directory already exists, so extracted trees,
            // including dropNewerDirs' deletions, carry over between runs.
            unzip(aar, out);
            Path classesOut = target.resolve(test ? "test-classes" : "classes");
            Path cj = out.resolve("classes.jar");
            if (Files.exists(cj)) unzipClasses(cj, classesOut);
            Path libs = out.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzipClasses(j, classesOut);
            }
            // Test-only AARs contribute classes but no resources and no R class.
            if (test) continue;
            Path res = out.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                dropNewerDirs(res);
                Path z = flat.resolve(name + ".zip");
                run(aapt2, "compile", "--dir", res.toString(), "-o", z.toString());
                // Each compiled zip becomes a -R input of the link in list order; the app's zip is
                // appended after all AAR zips.
                linkArgs.add("-R"); linkArgs.add(z.toString());
            }
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            // A library R class is generated only when the manifest names a package and R.txt is
            // present and non-empty.
            if (pkg != null && Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0) libRtxt.put(pkg, out.resolve("R.txt"));
        }
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes) && hasFiles(appRes)) {
            Path z = flat.resolve("app.zip");
            Files.deleteIfExists(z);
            run(aapt2, "compile", "--dir", appRes.toString(), "-o", z.toString());
            linkArgs.add("-R"); linkArgs.add(z.toString());
        }

        String appPkg = manifestPackage(manifest);
        Map<String, Long> appIds = readAppR(appR);
        Path stable = target.resolve("aapt/stable-ids.txt");
        // R.java names styles with underscores, but a stable id needs the declared name: field
        // Theme_App maps back to Theme.App if a values xml declares that style, otherwise the
        // field name is kept.
        Map<String, String> styles = valueStyleNames(appRes);
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(stable))) {
            for (Map.Entry<String, Long> e : appIds.entrySet()) {
                String[] tn = e.getKey().split("/", 2);
                String n = tn[1];
                if (tn[0].equals("style")) n = styles.getOrDefault(n, n);
                // An id of 2131623964 is written as "pkg:string/app_name = 0x7f0e001c", always
                // padded to eight hex digits.
                w.printf("%s:%s/%s = 0x%08x%n", appPkg, tn[0], n, e.getValue());
            }
        }
        Path apk = target.resolve("aapt/resources.ap_"), rtxt = target.resolve("aapt/R.txt");
        // -I supplies the framework for android: references, and --auto-add-overlay lets later -R
        // inputs add resources absent from earlier ones.
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "-o", apk.toString(), "-I", framework,
                "--manifest", manifest.toString(), "--auto-add-overlay", "--stable-ids", stable.toString(),
                "--output-text-symbols", rtxt.toString(), "--min-sdk-version", "21"));
        link.addAll(linkArgs);
        run(link.toArray(new String[0]));

        // The given R.java is the app's R: each resource that exists keeps its id.
        Map<String, Long> built = new HashMap<>();
        Map<String, String> builtStyleable = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // At most four parts, so an int[] value with spaces stays whole in p[3]; shorter lines
            // are skipped.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // Both int[] styleable arrays and int styleable indices fall to the else branch, keyed
            // by name alone.
            if (p[0].equals("int") && !p[1].equals("styleable")) built.put(p[1] + "/" + p[2], Long.decode(p[3]));
            else builtStyleable.put(p[2], p[3]);
        }
        int ok = 0, absent = 0; List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Long> e : appIds.entrySet()) {
            String k = e.getKey();
            // Keys are compared in the underscore form that R.txt uses for style names.
            if (k.startsWith("style/")) k = "style/" + k.substring(6).replace('.', '_');
            Long b = built.get(k);
            // A resource in R.java but not yet in res/ is only counted, not an error.
            if (b == null) absent++;
            else if (b.longValue() != e.getValue()) wrong.add(k + " R.java 0x" + Long.toHexString(e.getValue()) + " built 0x" + Long.toHexString(b));
            else ok++;
        }
        System.out.println("[android-res] app R.java: " + ok + " ids match the built table, " + absent + " not (yet) in res/");
        // All differing ids are printed before exiting with status 2, so no library R or test
        // config is written.
        if (!wrong.isEmpty()) { wrong.forEach(s -> System.err.println("[android-res] id differs: " + s)); System.exit(2); }

        // Library R classes, each from its AAR's own R.txt with the final ids.
        Path gen = target.resolve("generated-sources/aapt-r");
        for (Map.Entry<String, Path> e : libRtxt.entrySet()) {
            Map<String, List<String>> byType = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String type = p[1], nm = p[2], v;
                // A styleable array takes its value only from the linked table and is dropped if
                // missing; a styleable index falls back to the AAR's own value.
                if (p[0].equals("int[]")) v = builtStyleable.get(nm);
                else if (type.equals("styleable")) v = builtStyleable.getOrDefault(nm, p[3]);
                else { Long id = built.get(type + "/" + nm); v = id == null ? null : "0x" + Long.toHexString(id); }
                if (v == null) continue;
                // The TreeMap orders the nested type classes alphabetically, while fields keep
                // R.txt order.
                byType.computeIfAbsent(type, t -> new ArrayList<>()).add("    public static " + p[0] + " " + nm + " = " + v + ";");
            }
            // Package a.b is written to a/b/R.java under the generated sources directory.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : byType.entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                t.getValue().forEach(l -> sb.append(l).append('\n'));
                sb.append("  }\n");
            }
            Files.writeString(f, sb.append("}\n").toString());
        }

        Path cfg = target.resolve("generated-test-resources/robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric is pointed at the linked APK and at the source manifest as the merged one.
        Files.writeString(cfg, "android_resource_apk=" + apk + "\nandroid_custom_package=com.galdalio.clash\n"
                + "android_merged_manifest=" + manifest + "\n");
    }

    static List<Path> readList(Path f) throws IOException {
        // A missing or blank list file yields an empty list.
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        // Entries are joined by the platform path separator, ':' or ';'.
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static List<Path> concat(List<Path> a, List<Path> b) { List<Path> l = new ArrayList<>(a); l.addAll(b); return l; }

    static boolean hasFiles(Path d) throws IOException {
        // True if any regular file exists at any depth, so trees holding only empty folders are
        // not compiled.
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path out) throws IOException {
        if (Files.isDirectory(out)) return;
        // Extracting to a sibling .tmp and then moving means out appears only after extraction has
        // finished.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        extract(zip, tmp, n -> true);
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        // META-INF is dropped except .kotlin_module files and the services entries.
        extract(jar, out, n -> !n.startsWith("META-INF/") || n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/"));
    }

    static void extract(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path p = out.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the output directory, such as "../x", are
                // skipped.
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void dropNewerDirs(Path res) throws IOException {
        // The $ anchor tests only the final qualifier: values-v21 is kept and drawable-v31 is
        // removed.
        Pattern v = Pattern.compile(".*-v(\\d+)$");
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                Matcher m = v.matcher(d.getFileName().toString());
                if (m.matches() && Integer.parseInt(m.group(1)) > MAX_RES_VERSION) deleteTree(d);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String manifestPackage(Path m) throws IOException {
        if (!Files.exists(m)) return null;
        // Takes the first package="..." attribute anywhere in the text; null if there is none.
        Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        return x.find() ? x.group(1) : null;
    }

    // type/name -> id for every int field of the app's R.java (styleable left out)
    static Map<String, Long> readAppR(Path r) throws IOException {
        Map<String, Long> ids = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("\\s*public static final class (\\w+) \\{"),
                fld = Pattern.compile("\\s*public static (?:final )?int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line);
            if (c.matches()) { type = c.group(1); continue; }
            Matcher f = fld.matcher(line);
            // Fields before any class line, and all styleable fields, are ignored.
            if (f.matches() && type != null && !type.equals("styleable")) ids.put(type + "/" + f.group(1), Long.decode(f.group(2)));
        }
        return ids;
    }

    // R field name (dots as underscores) -> the style's real name, from src/main/res/values*/*.xml
    static Map<String, String> valueStyleNamesMap = new HashMap<>();
    static Map<String, String> valueStyleNames(Path res) throws IOException {
        if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) {
            Pattern p = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
            // Only files whose immediate parent directory starts with values are read, e.g.
            // values-night/styles.xml.
            for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) valueStyleNamesMap.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        return valueStyleNamesMap;
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        // The child's output is inherited, and a non-zero status ends this JVM with the same code.
        if (rc != 0) { System.err.println("[android-res] failed (" + rc + "): " + String.join(" ", cmd)); System.exit(rc); }
    }
}
