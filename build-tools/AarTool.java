import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step for the Maven build (run with the JDK's single-file launcher): Maven can't unpack
 * .aar files, so this explodes the AndroidX AARs that maven-dependency-plugin copied, merges
 * their classes into a class output folder, and links the app's manifest and resources with the
 * libraries' resources through Debian's aapt into R.java files and the resource package that
 * Robolectric loads.
 *
 * usage: AarTool classes AAR_DIR EXPLODE_DIR CLASSES_OUT [SKIP_AAR_DIR]
 *        AarTool aapt   AAR_EXPLODED_DIR MANIFEST RES_DIR GEN_DIR APK_OUT FRAMEWORK_APK MIN_SDK
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "classes" -> explodeAndMerge(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]),
                    args.length > 4 ? Path.of(args[4]) : null);
            case "aapt" -> aapt(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]),
                    Path.of(args[5]), args[6], args[7]);
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * Explodes each .aar once (skipped when up to date) and merges classes.jar and libs/*.jar; an
     * AAR that also lies in skipDir (the main scope's, for the test scope) is left out.
     */
    static void explodeAndMerge(Path aarDir, Path explodeDir, Path classesOut, Path skipDir) throws IOException {
        if (!Files.isDirectory(aarDir)) return;
        Files.createDirectories(classesOut);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar"))
                    .filter(p -> skipDir == null || !Files.exists(skipDir.resolve(p.getFileName())))
                    .sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = explodeDir.resolve(name);
            Path stamp = out.resolve(".exploded");
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(aar, out);
                patchResources(out.resolve("res"));
                Files.writeString(stamp, "");
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs"))) {
                try (Stream<Path> s = Files.list(out.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) mergeJar(jar, classesOut);
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies class files and Kotlin module metadata; signatures and manifests stay out. */
    static void mergeJar(Path jar, Path classesOut) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (ZipEntry e : z.stream().toList()) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                if (n.startsWith("META-INF/versions/")) continue;
                Path target = classesOut.resolve(n);
                if (Files.exists(target) && Files.size(target) == e.getSize()) continue;
                Files.createDirectories(target.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * aapt v1 reads neither the aapt2 shorthand {@code <id name="x"/>} nor android:lStar, which the
     * framework-res on this machine (API 29) lacks; both are rewritten in the exploded copy.
     */
    static void patchResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).toList()) {
                String xml = Files.readString(p);
                String patched = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!patched.equals(xml)) Files.writeString(p, patched);
            }
        }
    }

    static void aapt(Path exploded, Path manifest, Path appRes, Path gen, Path apkOut, String frameworkApk, String minSdk)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", minSdk,
                "-M", manifest.toString(), "-I", frameworkApk, "-J", gen.toString(), "-F", apkOut.toString(),
                "-S", appRes.toString()));
        TreeSet<String> packages = new TreeSet<>();
        List<Path> libs;
        try (Stream<Path> s = Files.list(exploded)) {
            libs = s.filter(Files::isDirectory).sorted().toList();
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            Path rtxt = lib.resolve("R.txt");
            boolean hasRes = Files.isDirectory(lib.resolve("res"));
            boolean hasR = Files.exists(rtxt) && Files.size(rtxt) > 0;
            if (hasRes) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
            if ((hasRes || hasR) && Files.exists(m)) {
                Matcher mm = pkg.matcher(Files.readString(m));
                if (mm.find()) packages.add(mm.group(1));
            }
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Files.createDirectories(gen);
        Files.createDirectories(apkOut.getParent());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        addLStarAlias(gen);
    }

    /**
     * The removed android:lStar gets an R field that points at the same index as the library's own
     * lStar attribute, so ColorStateList inflation in androidx.core still finds a value.
     */
    static void addLStarAlias(Path gen) throws IOException {
        Pattern idx = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);");
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).toList()) {
                String src = Files.readString(r, StandardCharsets.UTF_8);
                Matcher m = idx.matcher(src);
                if (m.find() && !src.contains("ColorStateListItem_android_lStar")) {
                    src = src.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";");
                    Files.writeString(r, src, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
