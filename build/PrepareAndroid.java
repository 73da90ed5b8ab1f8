import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (Maven cannot unpack AARs): expands the classes of
 * every AAR that copy-dependencies put under target/aars into target/classes (test-scope AARs into
 * target/test-libs, which surefire adds to the test class path), copies each AAR's res/, and runs Debian's aapt to make R and the resource
 * package that Robolectric reads. Usage: java build/PrepareAndroid.java TARGET_DIR
 */
public class PrepareAndroid {

    /** The AARs whose resources the app links against, and their R packages. */
    private static final String[][] RES_AARS = {
        {"com.android.support.appcompat-v7", "android.support.v7.appcompat"},
        {"com.android.support.coordinatorlayout", "android.support.coordinatorlayout"},
        {"com.android.support.recyclerview-v7", "android.support.v7.recyclerview"},
        {"com.android.support.support-compat", "android.support.compat"},
        {"com.android.support.support-media-compat", "android.support.mediacompat"},
    };

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path aars = target.resolve("aars");
        Path resRoot = target.resolve("aar-res");
        // listFiles gives null when the aars folder does not exist, so a build with no AARs goes
        // straight to aapt.
        File[] scopes = aars.toFile().listFiles();
        if (scopes != null) {
            for (File scope : scopes) {
                // Only a scope folder named exactly test goes to test-libs; any other name goes to
                // classes, e.g. aars/compile/x.aar expands into target/classes.
                Path out = target.resolve("test".equals(scope.getName()) ? "test-libs" : "classes");
                File[] files = scope.listFiles();
                if (files == null) {
                    continue;
                }
                for (File aar : files) {
                    if (aar.getName().endsWith(".aar")) {
                        // Strips ".aar": foo.aar gives foo, which names both the resource folder
                        // aar-res/foo and the stamp file .aar-foo in the output folder.
                        String name = aar.getName().substring(0, aar.getName().length() - 4);
                        expand(aar, out, resRoot.resolve(name), out.resolve(".aar-" + name));
                    }
                }
            }
        }
        runAapt(target, resRoot);
    }

    private static void expand(File aar, Path classesOut, Path resOut, Path stamp) throws IOException {
        // An AAR whose stamp is at least as new as the AAR itself is skipped; an AAR replaced by a
        // newer one is expanded again. The stamps live in the output folder, so deleting that
        // folder forces every AAR to expand again.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= aar.lastModified()) {
            return;
        }
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only classes.jar at the top level and jars under libs/ are expanded; every other
                // entry outside res/ is ignored.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The nested jar is read whole into memory and expanded from that byte
                        // array.
                        expandJar(in.readAllBytes(), classesOut);
                    }
                } else if (name.startsWith("res/")) {
                    // The entry name keeps its res/ prefix, giving aar-res/<aar>/res/..., which is
                    // the folder runAapt looks for.
                    Path dest = resOut.resolve(name);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // The stamp is written only after every entry has been written out, so a failure midway
        // leaves no stamp and the AAR is expanded again on the next run.
        Files.createDirectories(stamp.getParent());
        Files.write(stamp, new byte[0]);
    }

    private static void expandJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // META-INF entries are left out of the class output, so the jars' manifests and
                // signature files do not pile up there.
                if (entry.isDirectory() || name.startsWith("META-INF/")) {
                    continue;
                }
                Path dest = out.resolve(name);
                Files.createDirectories(dest.getParent());
                // Files.copy reads the current entry only up to its end. A class of the same name
                // in a later jar replaces the earlier one.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void runAapt(Path target, Path resRoot) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // The src/main paths are relative, so the step must run with the project root as the
        // working directory. -m puts R.java into package folders under -J, and --auto-add-overlay
        // lets resources found only in the AAR folders be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        StringBuilder extra = new StringBuilder();
        for (String[] aar : RES_AARS) {
            Path res = resRoot.resolve(aar[0]).resolve("res");
            if (Files.isDirectory(res)) {
                cmd.add("-S");
                cmd.add(res.toString());
                // Names are joined with ':', e.g. two AARs present give
                // android.support.v7.appcompat:android.support.v7.recyclerview, and aapt writes an
                // R class into each of these packages as well.
                extra.append(extra.length() > 0 ? ":" : "").append(aar[1]);
            }
        }
        // -I links against the framework resources, and -F writes the resource package to
        // target/resources.ap_.
        cmd.addAll(List.of("--extra-packages", extra.toString(), "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log. A nonzero exit throws, which fails the
        // build.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        int code = process.waitFor();
        if (code != 0) {
            throw new IllegalStateException("aapt failed with exit code " + code);
        }
    }
}
