/*
 * Tests GITManagerAction's conflict view and update endpoints against files in a temporary folder
 * set as the git root before each test, and its pull and clone helpers against a real local
 * repository built with JGit. The conflict view answers with the remote side as svncontent and the
 * local side as localecontent; some types read both from files, others take both sides inline as
 * packed text. The devportal settings switch behaviour and are cleared after each test by
 * ServerTest.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.web.actions.GITManagerAction;

class GITManagerActionTest extends ServerTest {
    private static final String CONFLICTS = "/actions/GITManagerAction/getConflictFiles";
    private static final String UPDATE = "/actions/GITManagerAction/updateToLocale";

    /**
     * JUnit gives each test a fresh folder, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void keepRepositoriesInTheTemporaryFolder() {
        // Needed before every test because ServerTest clears this setting after each one.
        System.setProperty("devportal.gitroot", dir.toString());
    }

    /**
     * Gzips the text, Base64-encodes the bytes, then Base64-encodes that string again and puts
     * "enc:" in front, the form the endpoint reads inline content in.
     */
    private static String packed(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        String base64 = Base64.getEncoder().encodeToString(bytes.toByteArray());
        return "enc:" + Base64.getEncoder().encodeToString(base64.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The pairs are query names and values, encoded by query.
     */
    private JSONObject conflicts(String userId, String... pairs) throws Exception {
        return json(CONFLICTS + query(pairs), userId);
    }

    @Test
    void conflictViewComparesRemoteAndLocalFile() throws Exception {
        // The remote copy sits under repotemp in the git root and the local one under the given
        // repository, at the same relative path.
        Files.createDirectories(dir.resolve("repotemp/s"));
        Files.createDirectories(dir.resolve("repo/s"));
        Files.writeString(dir.resolve("repotemp/s/a.js"), "remote");
        Files.writeString(dir.resolve("repo/s/a.js"), "local");
        JSONObject result = conflicts("1", "type", "script", "personalgitrepository", dir + "/repo", "filepath", "s/a.js");
        assertEquals("remote", result.getString("svncontent"));
        assertEquals("local", result.getString("localecontent"));
        // localename is "Local File " followed by the file name alone, without its folder.
        assertEquals("Local File a.js", result.getString("localename"));
    }

    @Test
    void conflictViewChecksUserFileTypeAndFolder() throws Exception {
        Files.createDirectories(dir.resolve("repo"));
        Files.writeString(dir.resolve("repo/a.dym"), "page");
        Files.writeString(dir.resolve("secret.dym"), "secret");
        String repo = dir + "/repo";
        // User "5" gets no success for a page file.
        assertFalse(conflicts("5", "type", "page", "personalgitrepository", repo, "filepath", "a.dym").getBooleanValue("success"));
        // A log request from user "5" returns no local content.
        assertFalse(conflicts("5", "type", "log", "personalgitrepository", repo, "filepath", "a.dym").containsKey("localecontent"));
        // A path with the .exe extension is not read.
        assertFalse(conflicts("1", "type", "page", "personalgitrepository", repo, "filepath", "a.exe").containsKey("localecontent"));
        // A path climbing out of the repository with ".." gets no local content even though the
        // file exists.
        assertNull(conflicts("1", "type", "page", "personalgitrepository", repo, "filepath", "../secret.dym").get("localecontent"));
        // Naming the git root's parent as the repository reaches the same existing file, yet
        // nothing is read.
        assertFalse(conflicts("1", "type", "page", "personalgitrepository", dir.getParent().toString(), "filepath",
                dir.getFileName() + "/secret.dym").containsKey("localecontent"));
    }

    @Test
    void metadataMergeAndNewGitCommitsShowBothSides() throws Exception {
        // For merge both sides come inline: personalgitrepository holds the base shown as
        // svncontent and gitrepository the merged text shown as localecontent.
        JSONObject merge = conflicts("1", "type", "merge", "personalgitrepository", packed("<base/>"),
                "gitrepository", packed("<merged/>"), "filepath", "m/a.dym");
        assertEquals("<base/>", merge.getString("svncontent"));
        assertEquals("<merged/>", merge.getString("localecontent"));
        // With new git on, filepath is read as path$$oldCommit$$newCommit and each side's name is
        // its commit, a space and the file name; an empty commit leaves just the space, as
        // "m/a.dym$$$$c2" gives " a.dym".
        System.setProperty("devportal.newgit", "true");
        String[] pathsAndNames = {"m/a.dym$$c1$$c2", "c1 a.dym|c2 a.dym", "m/a.dym$$$$c2", " a.dym|c2 a.dym",
            "m/a.dym$$c1$$", "c1 a.dym| a.dym"};
        // Steps by two because the array holds each path followed by its expected names.
        for (int i = 0; i < pathsAndNames.length; i += 2) {
            JSONObject diff = conflicts("5", "type", "log", "projecturl", packed("<last/>"), "gitrepository", packed("<now/>"),
                    "filepath", pathsAndNames[i]);
            assertEquals("<now/>", diff.getString("localecontent"));
            assertEquals(pathsAndNames[i + 1], diff.getString("svnname") + "|" + diff.getString("localename"));
        }
    }

    @Test
    void updateToLocaleWritesTheContentIntoTheRepository() throws Exception {
        System.setProperty("devportal.newgit", "true");
        // With new git, bizappid holds the file's path inside the repository and the content is
        // written there as given.
        assertTrue(json(UPDATE + query("bizappid", "a.js", "content", "new", "personalgitrepository", dir + "/repo"), "1")
                .getBooleanValue("success"));
        assertEquals("new", Files.readString(dir.resolve("repo/a.js")));
        // Without new git, script and page contents become files named by their id under metadata
        // and then the bizappid folder, while app writes no file there, so only two files are
        // found.
        System.clearProperty("devportal.newgit");
        for (String type : new String[] {"script", "page", "app"}) {
            assertTrue(json(UPDATE + query("type", type, "id", type + "1", "bizappid", "app1", "content", type,
                    "personalgitrepository", dir + "/repo"), "1").getBooleanValue("success"));
        }
        // The walk holds an open directory stream, so try closes it.
        try (var files = Files.walk(dir.resolve("repo/metadata/app1"))) {
            assertEquals("[page1, script1]", files.filter(Files::isRegularFile).map(f -> f.getFileName().toString())
                    .sorted().toList().toString());
        }
        // User "5" is refused, and for user "1" a repository outside the git root is refused.
        assertFalse(json(UPDATE + query("type", "app", "id", "x"), "5").getBooleanValue("success"));
        assertFalse(json(UPDATE + query("type", "app", "id", "x", "content", "x", "personalgitrepository", dir.getParent().toString()), "1")
                .getBooleanValue("success"));
    }

    @Test
    void pullClonesOnceThenFetchesNewCommits() throws Exception {
        File origin = dir.resolve("origin").toFile();
        try (Git git = Git.init().setDirectory(origin).call()) {
            Files.writeString(origin.toPath().resolve("one.txt"), "1");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("one").call();
            String url = origin.toURI().toString();
            Path local = dir.resolve("local");
            // The first pull clones because the local folder does not exist yet; the second pull
            // brings in the commit made after it.
            GITManagerAction.pull(url, local.toString(), "user", "secret");
            assertTrue(Files.exists(local.resolve("one.txt")));
            Files.writeString(origin.toPath().resolve("two.txt"), "2");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("two").call();
            GITManagerAction.pull(url, local.toString(), "user", "secret");
            assertTrue(Files.exists(local.resolve("two.txt")));
            // Cloning into a folder that already holds the repository still returns "success".
            assertEquals("success", GITManagerAction.cloneRepository(url, local.toString(), "user", "secret"));
        }
        // A source that does not exist makes clone return something other than "success" instead
        // of throwing.
        assertNotEquals("success", GITManagerAction.cloneRepository(dir.resolve("none").toUri().toString(),
                dir.resolve("copy").toString(), "user", "secret"));
    }
}
