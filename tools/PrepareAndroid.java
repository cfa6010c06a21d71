import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by the pom in generate-sources (plain Maven has no Android plugin):
 * puts the classes of each AAR onto the class paths (target/classes, or target/test-classes for test-only AARs),
 * runs Debian's aapt over the app's resources and the AARs' resources into R classes and a resources apk,
 * and writes the test_config.properties through which Robolectric finds them.
 * Usage: java tools/PrepareAndroid.java TARGET_DIR FRAMEWORK_RES_APK
 */
public class PrepareAndroid {
    /** android.R.attr.lStar in android-all 35; the Android 10 framework that aapt compiles against lacks it. */
    private static final int L_STAR = 16844359;

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path resDir = target.resolve("aar-res");
        List<Path> main = list(target.resolve("aars/main"));
        TreeSet<String> mainNames = new TreeSet<>();
        for (Path p : main) mainNames.add(p.getFileName().toString());
        List<Path> testOnly = new ArrayList<>();
        for (Path p : list(target.resolve("aars/all"))) {
            if (!mainNames.contains(p.getFileName().toString())) testOnly.add(p);
        }

        // Kept beside the unpacked classes, so that clearing target/classes unpacks again.
        Path stamp = target.resolve("classes/aar-stamp");
        String stampText = main + "\n" + testOnly;
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(stampText)) {
            deleteTree(resDir);
            Files.createDirectories(resDir);
            StringBuilder packages = new StringBuilder();
            for (Path aar : main) packages.append(unpack(aar, target.resolve("classes"), resDir));
            for (Path aar : testOnly) unpack(aar, target.resolve("test-classes"), null);
            Files.writeString(resDir.resolve("packages.txt"), packages.toString());
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, stampText);
        }

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.apk").toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        try (Stream<Path> dirs = Files.list(resDir)) {
            for (Path d : dirs.sorted().toList()) {
                if (Files.isDirectory(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
            }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        String extra = Files.readString(resDir.resolve("packages.txt")).trim().replace('\n', ':');
        if (!extra.isEmpty()) cmd.addAll(List.of("--extra-packages", extra));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).toList()) {
                Files.writeString(r, addLStar(Files.readString(r)));
            }
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.apk") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=no.evvilin.warehouse\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unpacks one AAR; returns its package name and a newline when it has resources with ids, else "". */
    private static String unpack(Path aar, Path classes, Path resDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        String pkg = "";
        boolean hasIds = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unpackJar(in, classes);
                    }
                } else if (resDir != null && n.startsWith("res/")) {
                    Path out = resDir.resolve(name).resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) data = fixForAapt(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    hasIds = zip.getInputStream(e).readAllBytes().length > 0;
                }
            }
        }
        return hasIds && !pkg.isEmpty() ? pkg + "\n" : "";
    }

    private static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What aapt1 cannot read: {@code <id name=".."/>} and the android:lStar attribute. */
    private static String fixForAapt(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return xml.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
    }

    /** Puts android:lStar back into R.styleable.ColorStateListItem, keeping the array sorted. */
    private static String addLStar(String r) {
        Matcher m = Pattern.compile("(int\\[\\] ColorStateListItem = \\{)([^}]*)\\}").matcher(r);
        if (!m.find()) return r;
        List<Integer> ids = new ArrayList<>();
        for (String s : m.group(2).split(",")) if (!s.isBlank()) ids.add(Integer.decode(s.trim()));
        int at = 0;
        while (at < ids.size() && Integer.compareUnsigned(ids.get(at), L_STAR) < 0) at++;
        ids.add(at, L_STAR);
        StringBuilder array = new StringBuilder();
        for (int id : ids) array.append(array.length() == 0 ? "\n            " : ", ").append(String.format("0x%08x", id));
        r = r.substring(0, m.start(2)) + array + "\n        " + r.substring(m.end(2));
        Matcher idx = Pattern.compile("(ColorStateListItem_\\w+)\\s*=\\s*(\\d+);").matcher(r);
        StringBuilder out = new StringBuilder();
        int end = 0;
        while (idx.find()) {
            int i = Integer.parseInt(idx.group(2));
            out.append(r, end, idx.start()).append(idx.group(1)).append("=").append(i >= at ? i + 1 : i).append(";");
            end = idx.end();
        }
        out.append(r.substring(end));
        int last = out.lastIndexOf("ColorStateListItem_");
        int lineEnd = out.indexOf(";", last) + 1;
        out.insert(lineEnd, "\n        public static final int ColorStateListItem_android_lStar=" + at + ";");
        return out.toString();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
