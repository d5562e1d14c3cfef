/*
 * Unpacks AARs and generates their R classes, one argument pair at a time. main walks the sorted
 * AARs of each pair: it extracts class jars through unjar and groups R.txt lines by the manifest
 * package. writeRClasses then turns each group into R.java source and compiles it into the class
 * folder. The static id tables are shared by every pair, so an id handed out for one pair stays
 * reserved for the later ones.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

/**
 * Build step: Maven leaves AARs off the class path. For each pair of arguments (a folder of AARs,
 * a class folder) this unpacks every AAR's classes.jar and libs/*.jar into the class folder and
 * writes one R class per AAR package from its R.txt, with resource ids (0x7fTTNNNN) unique across
 * all the AARs given, so that view tag keys never clash.
 */
public class UnpackAars {
    /**
     * Captures the first package attribute value found in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Maps each resource type to a 1-based index in the order first seen, which becomes the TT
     * byte of an id.
     */
    private static final Map<String, Integer> TYPES = new LinkedHashMap<>();
    /**
     * Running count of names allocated per type, which becomes the NNNN part of an id.
     */
    private static final Map<String, Integer> COUNTS = new LinkedHashMap<>();
    /**
     * Remembers each "type/name" id, so one resource name declared in several packages gets a
     * single id.
     */
    private static final Map<String, Integer> IDS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // A trailing unpaired argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aars = Path.of(args[i]);
            Path out = Path.of(args[i + 1]);
            Files.createDirectories(out);
            // TreeMap keeps packages in sorted order, and AARs that declare the same package merge
            // their R.txt lines into one R class.
            Map<String, List<String>> rByPackage = new TreeMap<>();
            List<Path> files;
            try (Stream<Path> list = Files.list(aars)) {
                // Sorting fixes the extraction order and id assignment from run to run. A later
                // AAR overwrites an earlier one's class file with the same name.
                files = list.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
            }
            for (Path aar : files) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : zip.stream().toList()) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unjar(zip.getInputStream(entry), out);
                        }
                    }
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    // An AAR lacking either file still has its classes unpacked but gets no R
                    // class.
                    if (manifest != null && rTxt != null) {
                        Matcher m = PACKAGE.matcher(read(zip.getInputStream(manifest)));
                        if (m.find()) {
                            rByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                                    .addAll(read(zip.getInputStream(rTxt)).lines().toList());
                        }
                    }
                }
            }
            writeRClasses(rByPackage, out);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void unjar(InputStream jar, Path out) throws IOException {
        // The whole nested jar is buffered in memory and then read entry by entry.
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar.readAllBytes()));
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // No jar's manifest is copied into the class folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path target = out.resolve(e.getName()).normalize();
            // An entry whose name resolves outside the class folder, such as ../x.class, is
            // skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            byte[] bytes = zin.readAllBytes();
            // Service files from several jars are appended with a newline separator, so every
            // provider stays listed. Any other file overwrites.
            if (e.getName().startsWith("META-INF/services/") && Files.exists(target)) {
                Files.write(target, ("\n" + new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            } else {
                Files.write(target, bytes);
            }
        }
    }

    /**
     * Example: the first new type gets t=1, so its first two names become 0x7f010001 and
     * 0x7f010002. The next new type then starts at 0x7f020001.
     */
    private static int idOf(String type, String name) {
        Integer id = IDS.get(type + "/" + name);
        if (id != null) return id;
        int t = TYPES.computeIfAbsent(type, k -> TYPES.size() + 1);
        int n = COUNTS.merge(type, 1, Integer::sum);
        IDS.put(type + "/" + name, 0x7f000000 | (t << 16) | n);
        return 0x7f000000 | (t << 16) | n;
    }

    private static void writeRClasses(Map<String, List<String>> rByPackage, Path out) throws IOException {
        // Sources go to a fresh temp directory, and only the compiled classes land in the class
        // folder.
        Path src = Files.createTempDirectory("r-src");
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, List<String>> pkg : rByPackage.entrySet()) {
            Map<String, Map<String, String>> fields = new TreeMap<>();
            Map<String, String[]> arrays = new TreeMap<>();
            // Styleable array name mapped to index, mapped to the attribute name stored at that
            // index.
            Map<String, Map<Integer, String>> arrayAttrs = new TreeMap<>();
            for (String line : pkg.getValue()) {
                // The limit of 4 keeps a whole brace-enclosed array body in the last part.
                String[] parts = line.trim().split("\\s+", 4);
                if (parts.length < 4) continue;
                String type = parts[1], name = parts[2], value = parts[3];
                if (parts[0].equals("int[]")) {
                    // Braces and whitespace are stripped before splitting: "{ 0x1, 0 }" becomes
                    // ["0x1","0"], and "{ }" yields one empty string.
                    arrays.put(name, value.replaceAll("[{}\\s]", "").split(","));
                } else if (type.equals("styleable")) {
                    fields.computeIfAbsent(type, k -> new TreeMap<>()).put(name, value);
                    int cut = name.indexOf('_');
                    if (cut > 0) {
                        arrayAttrs.computeIfAbsent(name.substring(0, cut), k -> new TreeMap<>())
                                .put(Integer.parseInt(value), name.substring(cut + 1));
                    }
                } else {
                    // Other types ignore the R.txt value and take an id from idOf.
                    fields.computeIfAbsent(type, k -> new TreeMap<>()).put(name, "0x" + Integer.toHexString(idOf(type, name)));
                }
            }
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : fields.entrySet()) {
                java.append("public static final class ").append(type.getKey()).append(" {\n");
                type.getValue().forEach((name, value) -> java.append("public static final int ").append(name)
                        .append(" = ").append(value).append(";\n"));
                // Arrays are written only inside the styleable class.
                if (type.getKey().equals("styleable")) {
                    arrays.forEach((name, values) -> {
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].isEmpty()) continue;
                            String attr = arrayAttrs.getOrDefault(name, Map.of()).get(i);
                            // A zero entry for an attribute without the android_ prefix is
                            // replaced by idOf("attr", name), which equals that attribute's R.attr
                            // field. Other entries are kept as written.
                            boolean local = Integer.decode(values[i]) == 0 && attr != null && !attr.startsWith("android_");
                            ids.add(local ? "0x" + Integer.toHexString(idOf("attr", attr)) : values[i]);
                        }
                        java.append("public static final int[] ").append(name).append(" = {")
                                .append(String.join(", ", ids)).append("};\n");
                    });
                }
                java.append("}\n");
            }
            java.append("}\n");
            // Package a.b yields a/b/R.java under the temp directory.
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java);
            sources.add(file.toString());
        }
        // Nothing is compiled when no AAR had both a package and an R.txt.
        if (sources.isEmpty()) return;
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        javacArgs.addAll(sources);
        // Null streams send compiler messages to the standard streams. A nonzero status throws,
        // which stops the run.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0]));
        if (rc != 0) throw new IllegalStateException("R classes failed to compile");
    }
}
