/*
 * Prepares the Android side of the build: it unpacks AAR classes, links the resources into one
 * resource APK, generates and compiles R classes, and writes the test config. It does nothing when
 * the stamp file matches the current inputs and the app's R.class exists. Otherwise it first fills
 * publicAttrs from a dump of the framework APK, because fixRes uses that set to drop android:
 * attributes the framework does not make public. The rewritten res folders then go to one aapt
 * package run. That run's R.txt is the single source of ids for the app's R class and for each
 * library's R class, and the stamp is written only after everything else succeeds.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The Android part of the Maven build (run by antrun in generate-sources):
 * java build/AndroidResources.java <basedir> <main AARs> <test AARs>   (AAR lists joined by the path separator)
 * Unpacks each AAR's classes into target/classes (test AARs into target/test-classes), rewrites the app's
 * and the AARs' res for Debian's aapt 1 (API 29 framework), links them into target/resources.ap_, writes the
 * R classes of the app and of each library, and Robolectric's test_config.properties.
 */
public class AndroidResources {
    /**
     * The same framework APK is dumped for its public attributes and passed to aapt package as the
     * include for linking.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "kr.co.fenlera.base";
    /**
     * Filled in main before any fixRes call; with an empty set, fixRes would strip every android:
     * attribute, item and attr reference from the copied res.
     */
    static Set<String> publicAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<Path> mainAars = split(args.length > 1 ? args[1] : ""), testAars = split(args.length > 2 ? args[2] : "");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets"), classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes"), apk = target.resolve("resources.ap_");
        // Changes when an AAR list changes or when any input's newest modification time or file
        // count changes; for example, a res tree whose walk yields 3 paths with newest time 5000
        // contributes 5003, so deleting a file changes the stamp even if no time grows.
        String stamp = mainAars + "|" + testAars + "|" + newest(appRes) + "|" + newest(manifest) + "|" + newest(assets);
        Path stampFile = target.resolve("android-resources.stamp");
        // A matching stamp is not enough on its own: if target/classes was cleaned and the app's
        // R.class is gone, everything is regenerated.
        if (Files.exists(stampFile) && Files.exists(classes.resolve(APP_PACKAGE.replace('.', '/') + "/R.class"))
                && Files.readString(stampFile).equals(stamp)) {
            return;
        }
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // Keeps only the attr names from spec lines that carry this exact flag value; these names
        // make up the public set that fixRes tests against.
        Matcher spec = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+): flags=0x40000000").matcher(
                new String(dump.getInputStream().readAllBytes()));
        while (spec.find()) publicAttrs.add(spec.group(1));
        // The whole output, with stderr merged into it, is read before waiting, so the child
        // cannot block on a full pipe.
        dump.waitFor();

        Path work = target.resolve("aar");
        // The work folder is rebuilt from scratch, so res and jars from AARs no longer listed
        // cannot leak into this run.
        deleteTree(work);
        List<String> resDirs = new ArrayList<>();
        // The app's res is the first -S folder, and aapt 1 gives the leftmost folder precedence,
        // so app resources win over library ones.
        resDirs.add(fixRes(appRes, work.resolve("app-res")).toString());
        Map<String, Path> libSymbols = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            unpackClasses(dir, classes);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(fixRes(dir.resolve("res"), dir.resolve("res-fixed")).toString());
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // The library package comes from the first package= attribute in the AAR manifest;
                // a library whose package equals the app's is skipped because the app R already
                // holds every symbol.
                if (pkg.find() && !pkg.group(1).equals(APP_PACKAGE)) libSymbols.put(pkg.group(1), rTxt);
            }
        }
        for (Path aar : testAars) {
            // The test- prefix keeps test AAR folders apart from main ones; only their classes are
            // used, so their res is never linked.
            Path dir = work.resolve("test-" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            unpackClasses(dir, testClasses);
        }

        Path gen = target.resolve("generated-r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -J and --output-text-symbols both write into gen, and the R.txt produced there is read
        // back below; --auto-add-overlay lets a later -S folder add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", gen.toString()));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A failed link stops the build before any R source or the stamp is written, so the next
        // run tries again.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt package failed");

        Map<String, String> merged = readSymbols(gen.resolve("R.txt"));
        List<Path> sources = new ArrayList<>();
        // The app's R gets every merged symbol.
        sources.add(writeR(gen, APP_PACKAGE, merged, merged.keySet()));
        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            // Each library's R lists only the names in its own R.txt, but takes the values from
            // the merged table, so its ids match the linked APK.
            sources.add(writeR(gen, lib.getKey(), merged, readSymbols(lib.getValue()).keySet()));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        Files.createDirectories(classes);
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // Only the R sources under r-src are compiled, and their classes are written into
            // target/classes.
            boolean ok = javac.getTask(null, files, null, List.of("-d", classes.toString(), "-nowarn", "-proc:none", "--release", "17"),
                    null, files.getJavaFileObjectsFromPaths(sources)).call();
            if (!ok) throw new IllegalStateException("javac of the R classes failed");
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_merged_assets=" + assets
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        // Written last, so an exception in any earlier step leaves the old stamp and forces a full
        // rerun.
        Files.writeString(stampFile, stamp);
    }

    static List<Path> split(String list) {
        // Entries that do not end in .aar are dropped, so an empty argument, which splits into one
        // empty string, gives an empty list.
        return Arrays.stream(list.split(File.pathSeparator)).filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
    }

    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            List<Path> all = s.collect(Collectors.toList());
            // Adding the walked path count makes an added or removed file change the result even
            // when the newest time stays the same; a missing path gives 0.
            return all.stream().mapToLong(f -> f.toFile().lastModified()).max().orElse(0) + all.size();
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each folder is empty by the
            // time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target folder are skipped, as
                // are directory entries, whose folders get created from the file paths instead.
                if (!out.startsWith(to) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // A later jar overwrites files of the same name written by an earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The AAR's classes.jar and libs/*.jar, unpacked into the class folder. */
    static void unpackClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(aarDir.resolve("libs"))) { s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add); }
        }
        for (Path jar : jars) unzip(jar, classes);
    }

    /** A copy of a res folder that aapt 1 with the API 29 framework accepts. */
    static Path fixRes(Path res, Path out) throws IOException {
        // A missing res folder still yields an empty output folder, so aapt always receives a
        // valid -S path.
        if (!Files.isDirectory(res)) { Files.createDirectories(out); return out; }
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        // All macro definitions are collected from every XML file before any file is rewritten, so
        // a reference resolves whatever order the walk visits files in.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            if (f.toString().endsWith(".xml")) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Pattern version = Pattern.compile("-v(\\d+)(-|$)");
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = version.matcher(folder);
            // Files in folders with a version qualifier above 29 are left out; for example,
            // values-night-v31 is skipped and values-v29 is kept.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(res.relativize(f));
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            // Macro definitions are removed, and each @macro/name reference is replaced by the
            // trimmed body of its definition.
            String xml = macro.matcher(Files.readString(f)).replaceAll("");
            for (Map.Entry<String, String> m : macros.entrySet()) xml = xml.replace("@macro/" + m.getKey(), m.getValue());
            if (folder.startsWith("values")) {
                // aapt 1 does not accept the short <id/> form, so it becomes an id item.
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A format is dropped from redeclared android: attrs, whichever order the name and
                // format attributes appear in.
                xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        .replaceAll("<attr name=\"android:([^\"]+)\" format=\"[^\"]*\"", "<attr name=\"android:$1\"");
                // A dimen whose value ends in % becomes a fraction item; for example, <dimen
                // name="w">50%</dimen> becomes an item of type dimen with fraction format.
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Style items that set a framework attribute not in publicAttrs are removed,
                // together with their trailing whitespace.
                xml = replaceEach(xml, "<item name=\"android:(\\w+)\">[^<]*</item>\\s*", m -> publicAttrs.contains(m.group(1)) ? m.group() : "");
                // A reference to a non-public framework attr, such as android:foo, becomes a local
                // attr named android_foo with a broad format, so its styleable entry still links.
                xml = replaceEach(xml, "<attr name=\"android:(\\w+)\"\\s*/>", m -> publicAttrs.contains(m.group(1)) ? m.group()
                        : "<attr name=\"android_" + m.group(1) + "\" format=\"reference|float|string|color|dimension|integer|boolean\"/>");
            } else {
                // Outside values folders, every @id/ reference becomes @+id/, so an id is created
                // even when no earlier file declares it.
                xml = xml.replace("\"@id/", "\"@+id/");
                // Framework attributes that are not public are removed from layouts and other XML
                // files, together with their leading whitespace.
                xml = replaceEach(xml, "\\s+android:(\\w+)=\"[^\"]*\"", m -> publicAttrs.contains(m.group(1)) ? m.group() : "");
            }
            Files.writeString(dest, xml);
        }
        return out;
    }

    static String replaceEach(String text, String regex, java.util.function.Function<MatchResult, String> by) {
        // quoteReplacement makes any $ or \ in a replacement literal text rather than a group
        // reference.
        return Pattern.compile(regex).matcher(text).replaceAll(m -> Matcher.quoteReplacement(by.apply(m)));
    }

    /** R.txt as "type name" -> "javaType value". */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A line such as int id title 0x7f0a0001 gives the key id title and the value int
            // 0x7f0a0001; the limit of 4 keeps a styleable array's whole brace list in the last
            // part, and shorter lines are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) symbols.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return symbols;
    }

    static Path writeR(Path gen, String pkg, Map<String, String> merged, Set<String> names) throws IOException {
        // Nested classes are ordered by resource type, while fields keep the order of the given
        // name set.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String name : names) {
            String value = merged.get(name);
            if (value == null) continue;
            String[] tn = name.split(" "), jv = value.split(" ", 2);
            // Array values have their braces stripped and are rewrapped once; for example, { 0x1,
            // 0x2 } comes out as { 0x1, 0x2 }, a valid array initializer.
            String init = jv[0].equals("int[]") ? "{" + jv[1].replaceAll("[{}]", "") + "}" : jv[1];
            types.computeIfAbsent(tn[0], t -> new StringBuilder())
                    .append("    public static ").append(jv[0].equals("int") ? "final int " : "final int[] ")
                    .append(tn[1]).append(" = ").append(init).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        // Written under r-src, apart from the R.java that aapt itself writes into gen.
        Path file = gen.resolve("r-src/" + pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.append("}\n").toString());
        return file;
    }
}
