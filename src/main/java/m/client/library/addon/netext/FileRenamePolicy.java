package m.client.library.addon.netext;

import java.io.File;
import java.io.IOException;

/**
 * Finds a free name beside a file: "a.txt" becomes "a(1).txt", "a(2).txt" and so on. The file of
 * the returned name is created, so two downloads never get the same one.
 */
public class FileRenamePolicy {

    public File rename(File file) throws IOException {
        if (file.createNewFile()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String body = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int count = 1; ; count++) {
            File candidate = new File(file.getParentFile(), body + "(" + count + ")" + ext);
            if (candidate.createNewFile()) {
                return candidate;
            }
        }
    }
}
