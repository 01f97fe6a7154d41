import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step run by exec-maven-plugin (generate-sources) as a JDK single-file program:
 *   java build/AndroidBuild.java KEY=VALUE...
 * 1. AARs (lists written by maven-dependency-plugin:build-classpath): classes.jar and libs/*.jar
 *    are unpacked into target/classes (main) or target/test-classes (test-only), each
 *    META-INF/*.kotlin_module renamed per AAR so none overwrites another; res/ and the manifest
 *    go to target/android/aar/NAME/.
 * 2. aapt (Debian) compiles app res + all AAR res into target/android/resources.ap_; aapt's own
 *    R.java goes to a throw-away dir (the project ships its R.java).
 * 3. A small R class per library package (from the AAR's R.txt, ids from aapt's R.txt) is
 *    compiled straight into target/classes.
 * 4. com/android/tools/test_config.properties for Robolectric goes into target/test-classes.
 */
public class AndroidBuild {
  static Map<String, String> opt = new HashMap<>();
  static Set<String> fwAttrs;
  static Path appResForAapt;
  static int swapA = 1, swapB = 1;

  static int swapId(int v) {
    if ((v >>> 24) != 0x7f || swapB <= 1) return v;
    int t = (v >>> 16) & 0xff;
    if (t == swapA) return (v & 0xff00ffff) | (swapB << 16);
    if (t == swapB) return (v & 0xff00ffff) | (swapA << 16);
    return v;
  }

  /** every 0x7fTTEEEE in a text (public.xml, R.txt) through swapId */
  static String swapIdsInText(String s) {
    StringBuilder sb = new StringBuilder();
    Matcher m = Pattern.compile("0x7f([0-9a-fA-F]{6})").matcher(s);
    while (m.find()) m.appendReplacement(sb, String.format("0x%08x", swapId((int) Long.parseLong("7f" + m.group(1), 16))));
    m.appendTail(sb);
    return sb.toString();
  }

  /** type id of the attrs pinned in the app's public.xml (1 if none) */
  static int publicAttrType(Path res) throws IOException {
    if (!Files.isDirectory(res)) return 1;
    Pattern p = Pattern.compile("<public\\s+type=\"attr\"[^>]*id=\"0x7f([0-9a-fA-F]{2})");
    try (var w = Files.walk(res)) {
      for (Path f : (Iterable<Path>) w::iterator) {
        if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
        Matcher m = p.matcher(Files.readString(f));
        if (m.find()) return Integer.parseInt(m.group(1), 16);
      }
    }
    return 1;
  }
  static final Set<String> shimDefined = new HashSet<>();
  /** the aapt2 macros of the AAR values files, by name */
  static final Map<String, String> macros = new HashMap<>();

  /** Names of the attrs that the framework-res.apk given to aapt -I knows. */
  static Set<String> frameworkAttrs() throws Exception {
    Process pr = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", opt.get("framework"))
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Set<String> r = new HashSet<>();
    Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) r.add(m.group(1));
    pr.waitFor();
    if (r.size() < 1000) throw new IllegalStateException("could not list the attrs of " + opt.get("framework"));
    return r;
  }

  /** Adds to shimDefined the stand-in attrs that the values files under dir/res define with a format. */
  private static void noteShims(Path dir) throws IOException {
    Path res = dir.resolve("res");
    if (!Files.isDirectory(res)) return;
    Pattern p = Pattern.compile("<attr name=\"android_(\\w+)_unavailable\" format=");
    try (var w = Files.walk(res)) {
      for (Path f : (Iterable<Path>) w::iterator) {
        if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
        Matcher m = p.matcher(Files.readString(f));
        while (m.find()) shimDefined.add(m.group(1));
      }
    }
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path work = Paths.get(opt.get("work"));
    Path classes = Paths.get(opt.get("classes"));
    Path testClasses = Paths.get(opt.get("testClasses"));
    Files.createDirectories(work); Files.createDirectories(classes); Files.createDirectories(testClasses);

    List<Path> mainAars = readList(Paths.get(opt.get("aarsMain")));
    List<Path> allAars = readList(Paths.get(opt.get("aarsAll")));
    Set<Path> mainSet = new HashSet<>(mainAars);

    fwAttrs = frameworkAttrs();
    for (Path aar : allAars) {  // stand-in attrs that AARs left as they are already define
      Lib l = new Lib(aar, work.resolve("aar").resolve(stem(aar)));
      Path st = l.dir.resolve(".stamp");
      if (Files.exists(st) && Files.readString(st).equals(l.stampId(mainSet.contains(aar) ? classes : testClasses))) noteShims(l.dir);
    }
    List<Lib> libs = new ArrayList<>();
    boolean changed = false;
    for (Path aar : allAars) {
      Lib lib = new Lib(aar, work.resolve("aar").resolve(stem(aar)));
      changed |= lib.unpack(mainSet.contains(aar) ? classes : testClasses);
      libs.add(lib);
    }

    // ---- aapt ----
    Path apk = work.resolve("resources.ap_");
    Path manifest = Paths.get(opt.get("manifest"));
    Path appRes = Paths.get(opt.get("res"));
    appResForAapt = appRes;
    Path rtxt = work.resolve("R.txt");
    long newest = Math.max(newestIn(appRes), Files.getLastModifiedTime(manifest).toMillis());
    if (changed || !Files.exists(apk) || !Files.exists(rtxt) || Files.getLastModifiedTime(apk).toMillis() < newest) {
      // aapt v1 insists that attr is type 0x01 ("First type is not attr!"). If public.xml pins attr at
      // type A != 1, aapt gets a copy of the app res whose public.xml has types 1 and A swapped, and
      // the swap is undone afterwards in resources.arsc, every compiled XML and R.txt (TypeSwap).
      int attrType = publicAttrType(appRes);
      swapA = 1; swapB = attrType;
      if (attrType > 1) {
        Path staged = work.resolve("app-res");
        deleteTree(staged);
        try (var w = Files.walk(appRes)) {
          for (Path f : (Iterable<Path>) w::iterator) {
            Path t = staged.resolve(appRes.relativize(f).toString());
            if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
              String x = Files.readString(f);
              if (x.contains("<public ")) x = swapIdsInText(x);
              Files.writeString(t, x);
            } else Files.copy(f, t);
          }
        }
        appResForAapt = staged;
      }
      List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "--no-crunch",
          "--auto-add-overlay", "-M", manifest.toString(), "-I", opt.get("framework"),
          "-F", apk.toString(), "-J", work.resolve("aapt-r-unused").toString(),
          "--output-text-symbols", work.toString(), "-S", appResForAapt.toString()));
      for (Lib l : libs) if (l.hasRes()) { cmd.add("-S"); cmd.add(l.dir.resolve("res").toString()); }
      String assets = opt.get("assets");
      if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
      Files.createDirectories(work.resolve("aapt-r-unused"));
      Files.deleteIfExists(apk);
      Files.writeString(work.resolve("aapt.cmd"), String.join(" \\\n  ", cmd) + "\n");
      run(cmd, work.resolve("aapt.log"));
      if (swapB > 1) {
        TypeSwap.apk(apk);
        Files.writeString(rtxt, swapIdsInText(Files.readString(rtxt)));
      }
      changed = true;
    }
    checkAppIds(appRes, rtxt);

    // ---- library R classes ----
    Path stamp = work.resolve("libR.stamp");
    if (changed || !Files.exists(stamp)) {
      Map<String, String> ids = new HashMap<>();  // "type/name" -> value text (int or int[] initializer)
      for (String line : Files.readAllLines(rtxt)) {
        String[] p = line.split(" ", 4);
        if (p.length == 4) ids.put(p[1] + "/" + p[2], p[3]);
      }
      Path gen = work.resolve("libR-src");
      deleteTree(gen);
      List<File> srcs = new ArrayList<>();
      Map<String, Map<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
      for (Lib l : libs) {
        if (l.pkg == null || l.pkg.equals(opt.get("appPackage")) || !Files.exists(l.dir.resolve("R.txt"))) continue;
        Map<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(l.pkg, k -> new TreeMap<>());
        for (String line : Files.readAllLines(l.dir.resolve("R.txt"))) {
          String[] p = line.split(" ", 4);
          if (p.length < 3) continue;
          String v = ids.get(p[1] + "/" + p[2]);
          if (v == null && p[1].equals("styleable")) v = ids.get(p[1] + "/" + p[2] + "_unavailable");  // see forAapt1
          if (v == null) { System.err.println("warn: " + l.pkg + " R." + p[1] + "." + p[2] + " not in aapt's R.txt"); continue; }
          String decl = p[0].equals("int[]") ? "int[] " + p[2] + " = " + v.replace("{", "{ ").trim() : "int " + p[2] + " = " + v;
          types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
        }
      }
      for (var e : byPkg.entrySet()) {
        StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
        for (var t : e.getValue().entrySet()) {
          sb.append("  public static final class ").append(t.getKey()).append(" {\n");
          for (String d : t.getValue().values()) sb.append("    public static final ").append(d).append(";\n");
          sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb);
        srcs.add(f.toFile());
      }
      if (!srcs.isEmpty()) {
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
          boolean ok = jc.getTask(null, fm, null, List.of("--release", "8", "-nowarn", "-d", classes.toString()), null,
              fm.getJavaFileObjectsFromFiles(srcs)).call();
          if (!ok) throw new IllegalStateException("compiling library R classes failed");
        }
      }
      Files.writeString(stamp, "packages=" + byPkg.keySet() + "\n");
      System.out.println("[android] " + libs.size() + " AARs, R classes for " + byPkg.size() + " library packages");
    }

    // ---- Robolectric test config ----
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_merged_resources", appRes.toAbsolutePath().toString());
    p.setProperty("android_merged_assets", Paths.get(opt.getOrDefault("assets", work.resolve("no-assets").toString())).toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_custom_package", opt.get("appPackage"));
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by build/AndroidBuild.java"); }
  }

  static class Lib {
    final Path aar, dir; String pkg;
    Lib(Path aar, Path dir) { this.aar = aar; this.dir = dir; }
    boolean hasRes() throws IOException {
      Path r = dir.resolve("res");
      if (!Files.isDirectory(r)) return false;
      try (var s = Files.list(r)) { return s.findAny().isPresent(); }
    }
    private String stampId(Path classesOut) throws IOException {
      return aar + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis() + " -> " + classesOut;
    }
    /** @return true if (re)unpacked */
    boolean unpack(Path classesOut) throws IOException {
      Path stamp = dir.resolve(".stamp");
      String id = stampId(classesOut);
      boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(id);
      if (!fresh) {
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
          for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
              unjar(new ZipInputStream(zin), classesOut, stem(aar) + (n.equals("classes.jar") ? "" : "-" + Paths.get(n).getFileName()));
            } else if (n.matches("res/[^/]*-v(3\\d|[4-9]\\d)(-[^/]*)?/.*")) {
              continue;  // variants for API 30+ name framework resources that framework-res (API 29) lacks
            } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
              Path out = dir.resolve(n).normalize();
              if (!out.startsWith(dir)) continue;
              Files.createDirectories(out.getParent());
              if (n.startsWith("res/values") && n.endsWith(".xml")) Files.writeString(out, forAapt1(new String(zin.readAllBytes(), StandardCharsets.UTF_8)));
              else if (n.endsWith(".xml")) Files.writeString(out, stripUnknownAndroidAttrs(new String(zin.readAllBytes(), StandardCharsets.UTF_8)).replace("\"@id/", "\"@+id/"));
              else Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        if (!macros.isEmpty() && Files.isDirectory(dir.resolve("res"))) {  // @macro/m in layouts, drawables, colours
          try (var w = Files.walk(dir.resolve("res"))) {
            for (Path f : (Iterable<Path>) w::iterator) {
              if (!f.toString().endsWith(".xml") || f.getParent().getFileName().toString().startsWith("values")) continue;
              String s = Files.readString(f), t = s;
              for (Map.Entry<String, String> me : macros.entrySet()) t = t.replace("\"@macro/" + me.getKey() + "\"", "\"" + me.getValue() + "\"");
              if (!t.equals(s)) Files.writeString(f, t);
            }
          }
        }
        Files.writeString(stamp, id);
      }
      Path m = dir.resolve("AndroidManifest.xml");
      if (Files.exists(m)) {
        Matcher mm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
        if (mm.find()) pkg = mm.group(1);
      }
      return !fresh;
    }
  }

  /** Unpacks a jar stream (not closing it) into out; META-INF/x.kotlin_module becomes META-INF/<tag>--x.kotlin_module. */
  static void unjar(ZipInputStream jar, Path out, String tag) throws IOException {
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory()) continue;
      if (n.startsWith("META-INF/")) {
        if (n.endsWith(".kotlin_module") && n.indexOf('/', 9) < 0) n = "META-INF/" + tag + "--" + n.substring(9);
        else if (!n.startsWith("META-INF/services/") && !n.startsWith("META-INF/versions/")) continue;  // manifests, signatures, *.version
      }
      if (n.startsWith("META-INF/services/")) {  // merge service files instead of overwriting
        Path f = out.resolve(n);
        Files.createDirectories(f.getParent());
        byte[] b = jar.readAllBytes();
        Files.write(f, b, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Files.write(f, new byte[] {'\n'}, StandardOpenOption.APPEND);
        continue;
      }
      Path f = out.resolve(n).normalize();
      if (!f.startsWith(out)) continue;
      Files.createDirectories(f.getParent());
      Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** aapt2-only syntax in AAR values files, rewritten into what Debian's aapt (v1) reads. */
  static String forAapt1(String xml) {
    xml = xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
    // a format on a framework attr in a declare-styleable ("has already been defined" for aapt v1)
    xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:(\\w+)\"", "<attr name=\"android:$1\"");
    // a fraction as a dimen (aapt2 only)
    xml = xml.replaceAll("<dimen name=\"(\\w+)\">([\\d.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    // <macro name="m">value</macro> (aapt2 only): each @macro/m takes its value, the macros go
    Matcher mac = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>").matcher(xml);
    while (mac.find()) macros.put(mac.group(1), mac.group(2).trim());
    if (xml.contains("<macro")) {
      xml = mac.replaceAll("");
      for (int round = 0; round < 3; round++)
        for (Map.Entry<String, String> e : macros.entrySet()) xml = xml.replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
    }
    // <attr name="android:X"/> in a declare-styleable, X newer than framework-res (e.g. lStar, API 31):
    // becomes a private stand-in attr, so the styleable keeps a slot (its value is never set)
    StringBuilder sb = new StringBuilder();
    Matcher m = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>").matcher(xml);
    while (m.find()) {
      String a = m.group(1);
      String rep = m.group();
      if (!fwAttrs.contains(a)) {
        rep = "<attr name=\"android_" + a + "_unavailable\"" + (shimDefined.add(a) ? " format=\"reference|string|integer|boolean|color|float|dimension|fraction\"" : "") + "/>";
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    m.appendTail(sb);
    xml = sb.toString();
    // <item name="android:X">..</item> in a style, X unknown to framework-res: dropped
    sb = new StringBuilder();
    m = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>").matcher(xml);
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fwAttrs.contains(m.group(1)) ? m.group() : "<!-- dropped: android:" + m.group(1) + " -->"));
    m.appendTail(sb);
    return sb.toString();
  }

  /** android:X="..." attributes in layouts/drawables/colors that framework-res does not know: dropped. */
  static String stripUnknownAndroidAttrs(String xml) {
    StringBuilder sb = new StringBuilder();
    Matcher m = Pattern.compile("\\sandroid:(\\w+)\\s*=\\s*\"[^\"]*\"").matcher(xml);
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fwAttrs.contains(m.group(1)) ? m.group() : ""));
    m.appendTail(sb);
    return sb.toString();
  }

  static List<Path> readList(Path f) throws IOException {
    List<Path> r = new ArrayList<>();
    if (!Files.exists(f)) return r;
    for (String s : Files.readString(f).trim().split(File.pathSeparator)) if (!s.isBlank()) r.add(Paths.get(s.trim()));
    return r;
  }

  /** artifactId-version plus a hash of the full path (two groups may share artifactId and version) */
  static String stem(Path aar) {
    String n = aar.getFileName().toString();
    n = n.endsWith(".aar") ? n.substring(0, n.length() - 4) : n;
    return n + "-" + Integer.toHexString(aar.toAbsolutePath().toString().hashCode());
  }

  static long newestIn(Path dir) throws IOException {
    if (!Files.exists(dir)) return 0;
    try (var s = Files.walk(dir)) { return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0); }
  }

  static void run(List<String> cmd, Path log) throws Exception {
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    int rc = pr.waitFor();
    if (rc != 0) {
      System.err.println(Files.readString(log));
      throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 12))) + " ... (log: " + log + ")");
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
  /**
   * Fails the build when aapt gave a resource that src/main/res defines an id that no R class of the
   * tree (src/main/java, stubs/) gives it: the R classes are checked in, so a resource without a pin in
   * values/public.xml, or a pin that differs from the R field, would leave the code with a wrong id.
   */
  static void checkAppIds(Path appRes, Path rtxt) throws IOException {
    Path base = appRes.toAbsolutePath().getParent().getParent().getParent();
    String roots = opt.getOrDefault("rSources", base.resolve("src/main/java") + File.pathSeparator + base.resolve("stubs"));
    // ids the R classes give, by field name (a field may sit in another class than aapt's type, e.g. a color in R.style)
    Map<String, Set<Integer>> rIds = new HashMap<>();
    Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    for (String root : roots.split(File.pathSeparator)) {
      Path r = Paths.get(root);
      if (!Files.isDirectory(r)) continue;
      try (var w = Files.walk(r)) {
        for (Path f : (Iterable<Path>) w::iterator) {
          if (!f.getFileName().toString().equals("R.java")) continue;
          Matcher m = field.matcher(Files.readString(f));
          while (m.find()) rIds.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(Integer.decode(m.group(2)));
        }
      }
    }
    // (type/name) that the app's res defines
    Set<String> defined = new HashSet<>();
    Pattern valueItem = Pattern.compile("<(string|color|dimen|integer|bool|fraction|plurals|string-array|integer-array|array|style|attr|declare-styleable|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
    Pattern itemType = Pattern.compile("\\btype=\"(\\w+)\"");
    Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
    try (var w = Files.walk(appRes)) {
      for (Path f : (Iterable<Path>) w::iterator) {
        if (Files.isDirectory(f) || f.getParent().equals(appRes)) continue;
        String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], file = f.getFileName().toString();
        String text = file.endsWith(".xml") ? Files.readString(f) : "";
        if (type.equals("values")) {
          Matcher m = valueItem.matcher(text);
          while (m.find()) {
            String tag = m.group(1), name = m.group(3), t = tag;
            if (name.startsWith("android:")) continue;
            if (tag.equals("item")) {
              Matcher it = itemType.matcher(m.group(2) + m.group(4));
              if (!it.find()) continue;                       // an <item> of a style, array or plurals
              t = it.group(1);
            } else if (tag.endsWith("-array")) t = "array";
            else if (tag.equals("declare-styleable")) continue;
            defined.add(t + "/" + name.replace('.', '_'));
          }
        } else {
          defined.add(type + "/" + file.substring(0, file.indexOf('.')));
        }
        Matcher m = plusId.matcher(text);
        while (m.find()) defined.add("id/" + m.group(1));
      }
    }
    List<String> bad = new ArrayList<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] p = line.split(" ");
      if (p.length != 4 || !p[0].equals("int") || p[1].equals("styleable")) continue;
      if (!defined.contains(p[1] + "/" + p[2])) continue;
      int id = Integer.decode(p[3]);
      if (!rIds.getOrDefault(p[2], Set.of()).contains(id)) bad.add(p[1] + "/" + p[2] + " = " + p[3]);
    }
    if (!bad.isEmpty())
      throw new IllegalStateException(bad.size() + " resource(s) of " + appRes + " got an id that no R class of the tree gives them"
          + " (pin them in values/public.xml and values/ids.xml with the id of their R field): " + String.join(", ", bad));
  }

  /** Swaps resource type ids swapA <-> swapB of package 0x7f inside a resource apk. */
  static class TypeSwap {
    static void apk(Path apk) throws IOException {
      Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
      try (ZipFile zf = new ZipFile(apk.toFile());
           ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
        for (ZipEntry e : Collections.list(zf.entries())) {
          byte[] b;
          try (InputStream in = zf.getInputStream(e)) { b = in.readAllBytes(); }
          if (e.getName().equals("resources.arsc")) arsc(b);
          else if (e.getName().endsWith(".xml") && b.length > 8 && u16(b, 0) == 0x0003) xml(b);
          ZipEntry n = new ZipEntry(e.getName());
          n.setMethod(e.getMethod());
          if (e.getMethod() == ZipEntry.STORED) {
            CRC32 crc = new CRC32(); crc.update(b);
            n.setSize(b.length); n.setCompressedSize(b.length); n.setCrc(crc.getValue());
          }
          out.putNextEntry(n); out.write(b); out.closeEntry();
        }
      }
      Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }
    static int i32(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24; }
    static void put32(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24); }
    static void swap32(byte[] b, int o) { put32(b, o, swapId(i32(b, o))); }
    static int swapType(int t) { return t == swapA ? swapB : t == swapB ? swapA : t; }
    /** Res_value at o: size(2) res0(1) dataType(1) data(4); reference-like types hold resource ids */
    static void value(byte[] b, int o) {
      int dt = b[o + 3] & 0xff;
      if (dt == 0x01 || dt == 0x02 || dt == 0x07 || dt == 0x08) swap32(b, o + 4);
    }

    static void arsc(byte[] b) {
      for (int pos = u16(b, 2); pos < b.length; pos += i32(b, pos + 4)) {
        if (u16(b, pos) != 0x0200 || i32(b, pos + 8) != 0x7f) continue;   // package chunk of the app
        int pkg = pos, hs = u16(b, pkg + 2), end = pkg + i32(b, pkg + 4);
        int ts = pkg + i32(b, pkg + 268);                                     // typeStrings pool
        int poolHs = u16(b, ts + 2), count = i32(b, ts + 8);
        if (swapB - 1 >= count) throw new IllegalStateException("type " + swapB + " not in type strings");
        int oa = ts + poolHs + 4 * (swapA - 1), ob = ts + poolHs + 4 * (swapB - 1);
        int t = i32(b, oa); put32(b, oa, i32(b, ob)); put32(b, ob, t);
        put32(b, ts + 16, i32(b, ts + 16) & ~1);                              // no longer SORTED
        for (int c = pkg + hs; c < end; c += i32(b, c + 4)) {
          int ct = u16(b, c);
          if (ct == 0x0202) b[c + 8] = (byte) swapType(b[c + 8] & 0xff);      // typeSpec
          if (ct != 0x0201) continue;                                         // type
          b[c + 8] = (byte) swapType(b[c + 8] & 0xff);
          int chs = u16(b, c + 2), n = i32(b, c + 12), start = c + i32(b, c + 16);
          if ((b[c + 9] & 1) != 0) throw new IllegalStateException("sparse type chunk");
          for (int i = 0; i < n; i++) {
            int off = i32(b, c + chs + 4 * i);
            if (off == -1) continue;
            int e = start + off, esize = u16(b, e), flags = u16(b, e + 2);
            if ((flags & 1) == 0) { value(b, e + esize); continue; }
            swap32(b, e + 8);                                                 // parent style
            int m = e + esize, cnt = i32(b, e + 12);
            for (int j = 0; j < cnt; j++, m += 12) { swap32(b, m); value(b, m + 4); }
          }
        }
      }
    }

    static void xml(byte[] b) {
      for (int pos = u16(b, 2); pos + 8 <= b.length; pos += i32(b, pos + 4)) {
        int ct = u16(b, pos), chs = u16(b, pos + 2), sz = i32(b, pos + 4);
        if (sz <= 0) break;
        if (ct == 0x0180) for (int o = pos + chs; o + 4 <= pos + sz; o += 4) swap32(b, o);   // resource map
        else if (ct == 0x0102) {                                                             // start element
          int ext = pos + chs, aStart = u16(b, ext + 8), aSize = u16(b, ext + 10), aCount = u16(b, ext + 12);
          for (int i = 0; i < aCount; i++) value(b, ext + aStart + i * aSize + 12);
        } else if (ct == 0x0104) value(b, pos + chs + 4);                                    // cdata
      }
    }
  }
}
