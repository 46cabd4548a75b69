// Stand-in for the archiver add-on library, on java.util.zip. No caller handles its events, so none is raised.
package flm.b4a.archiver;

import anywheresoftware.b4a.BA;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArchiverForB4A {
    /** Extracts the zip into destDir and returns the number of its entries. */
    public int UnZip(BA ba, String dir, String zipFile, String destDir, String eventPrefix) throws IOException {
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new java.io.File(dir, zipFile)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; count++) {
                java.io.File f = new java.io.File(destDir, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return count;
    }

    /** Zips the folder's files; each entry starts with the folder's own name. */
    public void ZipFolder(BA ba, String folder, String destDir, String zipName, String eventPrefix) throws IOException {
        Path root = Path.of(folder);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new java.io.File(destDir, zipName)));
             Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(root.getFileName() + "/" + root.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, zip);
            }
        }
    }
}
