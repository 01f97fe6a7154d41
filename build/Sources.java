import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build step run by exec-maven-plugin (generate-sources) as a JDK single-file program:
 *   java build/Sources.java OUT_DIR EXCLUDED_LIST SOURCE_ROOT... [!LEFT_OUT_DIR...]
 * Lays out OUT_DIR anew as a tree of symbolic links to every .java and .kt file of the source
 * roots (src/main/java, stubs/) less the files that EXCLUDED_LIST names (one path a line, relative
 * to the project, then its reason; '#' starts a comment) and those under a folder given as
 * !folder (stubs/host, compiled with the tests). Both compilers read OUT_DIR.
 */
public class Sources {
  public static void main(String[] args) throws IOException {
    Path out = Paths.get(args[0]);
    Set<Path> excluded = new HashSet<>();
    for (String line : Files.readAllLines(Paths.get(args[1]))) {
      String path = line.split("#", 2)[0].trim().split("\\s+", 2)[0];
      if (!path.isEmpty()) excluded.add(Paths.get(path).toAbsolutePath().normalize());
    }
    if (Files.exists(out)) {
      try (Stream<Path> s = Files.walk(out)) {
        for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
      }
    }
    List<Path> leftOut = new ArrayList<>();
    for (int i = 2; i < args.length; i++) {
      if (args[i].startsWith("!")) leftOut.add(Paths.get(args[i].substring(1)).toAbsolutePath().normalize());
    }
    int n = 0;
    for (int i = 2; i < args.length; i++) {
      if (args[i].startsWith("!")) continue;
      Path root = Paths.get(args[i]).toAbsolutePath().normalize();
      if (!Files.isDirectory(root)) continue;
      try (Stream<Path> s = Files.walk(root)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          String name = f.getFileName().toString();
          if (!(name.endsWith(".java") || name.endsWith(".kt")) || excluded.contains(f)
              || leftOut.stream().anyMatch(f::startsWith)) continue;
          Path link = out.resolve(root.relativize(f));
          Files.createDirectories(link.getParent());
          Files.createSymbolicLink(link, f);
          n++;
        }
      }
    }
    System.out.println("[sources] " + n + " files, " + excluded.size() + " left out (" + args[1] + ")");
  }
}
