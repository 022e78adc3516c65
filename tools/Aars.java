// Paso de la compilación (java tools/Aars.java <target> <framework-res.apk>): desarma los AAR que
// copió maven-dependency-plugin, deja sus clases en target/classes, y arma con el aapt de Debian los
// R de las librerías y el apk de recursos que lee Robolectric.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build. It unpacks each AAR once, copies its jars into the shared classes folder,
 * and collects each library res folder and its manifest package. Test AARs go to their own
 * folders. A small lstar.apk is built first, because the last aapt call imports it with -I next to
 * framework-res. That last call takes the app's res and every collected library res folder, and
 * writes both the R sources and app-res.apk.
 */
public class Aars {
    public static void main(String[] a) throws Exception {
        // a[0] is the Maven target folder and a[1] the framework-res.apk that gives the android
        // resource ids.
        Path target = Paths.get(a[0]), fw = Paths.get(a[1]);
        Path classes = target.resolve("classes");
        List<String> res = new ArrayList<>(), pkgs = new ArrayList<>();
        // target/aars must exist, or listFiles gives null and the sort throws. Sorting fixes the
        // order of res and pkgs across runs.
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            Path out = target.resolve("aar").resolve(aar.getName().replace(".aar", ""));
            // An AAR whose manifest is already present is not unpacked again, so its classes are
            // not copied again either.
            if (!Files.exists(out.resolve("AndroidManifest.xml"))) unpack(aar, out, classes);
            Path r = out.resolve("res");
            String pkg = pkgOf(out.resolve("AndroidManifest.xml"));
            // Files.walk throws NoSuchFileException when the AAR has no res folder, caught below;
            // an empty res folder adds nothing either.
            try (var s = Files.walk(r)) {
                if (s.anyMatch(Files::isRegularFile)) {
                    res.add(r.toString());
                    // androidx.recyclerview's res folder still reaches aapt, but no R is made for
                    // its package. A package shared by two AARs is listed once.
                    if (!pkg.equals("androidx.recyclerview") && !pkgs.contains(pkg)) pkgs.add(pkg);
                }
            } catch (NoSuchFileException e) { /* sin recursos */ }
        }
        File[] tests = target.resolve("test-aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Test AARs are optional and unpacked on every run, with no manifest check. Their classes
        // go to test-aar-classes, and their resources never reach aapt.
        for (File aar : tests == null ? new File[0] : tests)
            unpack(aar, target.resolve("aar-test").resolve(aar.getName()), target.resolve("test-aar-classes"));

        // android:lStar (API 31) falta en el framework-res de API 29: un paquete "android" mínimo lo declara.
        Path ls = target.resolve("lstar");
        Files.createDirectories(ls.resolve("res/values"));
        Files.writeString(ls.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(ls.resolve("res/values/public.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        run("aapt", "package", "-f", "-x", "-M", ls.resolve("AndroidManifest.xml").toString(),
                "-S", ls.resolve("res").toString(), "-F", target.resolve("lstar.apk").toString());

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m with -J makes aapt write R.java under gen, in package folders; --auto-add-overlay
        // lets library folders add resources that src/main/res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", fw.toString(),
                "-I", target.resolve("lstar.apk").toString(), "-S", "src/main/res"));
        // AAPT1 takes the first match left to right, so the app's res wins over libraries, and an
        // earlier AAR in sorted order wins over a later one.
        for (String r : res) { cmd.add("-S"); cmd.add(r); }
        // pkgs must hold at least one package. For [a, b, c], R is written for a, and b:c get
        // copies; with one package the extra list is empty.
        cmd.addAll(List.of("-J", gen.toString(), "--custom-package", pkgs.get(0),
                "--extra-packages", String.join(":", pkgs.subList(1, pkgs.size())),
                "-F", target.resolve("app-res.apk").toString()));
        run(cmd.toArray(new String[0]));
    }

    static void unpack(File aar, Path out, Path classes) throws IOException {
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Native libraries under jni/ are dropped; createDirectories makes the parent
                // folders, so directory entries are not needed.
                if (e.isDirectory() || e.getName().startsWith("jni/")) continue;
                // classes.jar and jars directly under libs/ are expanded into the shared classes
                // folder. A class present in two AARs ends up with the last copy written.
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    extractJar(z.getInputStream(e), classes);
                    continue;
                }
                Path p = out.resolve(e.getName());
                Files.createDirectories(p.getParent());
                byte[] b = z.getInputStream(e).readAllBytes();
                // aapt2 acepta <id name="x"/> en values; el aapt de Debian (AAPT1) no.
                if (e.getName().matches("res/values[^/]*/.*\\.xml"))
                    b = new String(b, "UTF-8").replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>").getBytes("UTF-8");
                // After the rewrite, a values file's <id name="x" /> reads <item type="id"
                // name="x"/>. Only self-closing id tags change; other files are written byte for
                // byte.
                Files.write(p, b);
            }
        }
    }

    static void extractJar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Skipping each jar's MANIFEST.MF keeps jars from overwriting one another's in the
            // shared folder; other META-INF files are still copied, and the last one wins.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path p = dest.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // ZipInputStream.readAllBytes stops at the end of the current entry.
            Files.write(p, z.readAllBytes());
        }
    }

    static String pkgOf(Path manifest) throws IOException {
        // The first package="..." anywhere in the text is taken, even outside the manifest tag.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    static void run(String... cmd) throws Exception {
        // stderr is merged into stdout, so one read drains both, and aapt cannot block on a full
        // pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // El aapt de Debian avisa por cada uso de lStar; esos avisos se callan.
        for (String l : new String(p.getInputStream().readAllBytes()).split("\n"))
            if (!l.contains("ResourceType W") && !l.isBlank()) System.out.println(l);
        // The message shows the first 200 characters of the command.
        if (p.waitFor() != 0) throw new RuntimeException("falló: " + String.join(" ", cmd).substring(0, 200));
    }
}
