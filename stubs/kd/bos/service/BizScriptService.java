// Stand-in for the platform's script service: reads and writes the script and page files of a git
// folder, and keeps updated contents by id until they are saved into a folder.
package kd.bos.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizScriptService extends StandInService {
    private static final Map<String, String> CONTENTS = new ConcurrentHashMap<>();

    public BizScriptService(String appId) {
        super(appId);
    }

    public String getScriptFileByPath(String path) {
        return read(path);
    }

    public String getPageFile(String path) {
        return read(path);
    }

    public Boolean saveFileToLocal(String name, String content, String folder) {
        write(Paths.get(folder, name), content);
        return true;
    }

    public Boolean gitUpdateScript(String id, String content) {
        return keep(id, content);
    }

    public Boolean updatePageContent(String id, String content) {
        return keep(id, content);
    }

    public Boolean updateAppContent(String id, String content) {
        return keep(id, content);
    }

    public void gitSaveScriptFile(String id, String folder) {
        write(Paths.get(folder, id), CONTENTS.get(id));
    }

    public void gitSaveFormFile(String id, String folder) {
        write(Paths.get(folder, id), CONTENTS.get(id));
    }

    private static Boolean keep(String id, String content) {
        CONTENTS.put(id, content);
        return true;
    }

    private static String read(String path) {
        try {
            Path file = Paths.get(path);
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, String content) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
