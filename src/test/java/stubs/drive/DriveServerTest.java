/*
 * Starts a local HTTPS server over a temporary state folder before each test and drives it through
 * the Drive v3 client. The client's root URL points at the local port, and every request it builds
 * carries a bearer token. One test walks a file through create, search, ranged read, content
 * update, move, copy and delete; the other expects a 401 for a token the server does not accept.
 */
package stubs.drive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Drive stand-in through the real Drive v3 client, called as GDriveManager calls it (root URL
 * from its pref_gdrive_root_url setting). These go through GDriveManager once it is in the build.
 */
public class DriveServerTest {
    @Rule
    public TemporaryFolder state = new TemporaryFolder();

    public DriveServer server;

    @Before
    public void start() throws Exception {
        // Each test gets a new server on port 0, and every URL is built from getPort rather than
        // from a fixed number.
        server = DriveServer.start(state.getRoot(), 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    public Drive drive(String token) {
        // The initializer runs for each request the client builds and sets the Authorization
        // header on it; the root URL replaces the public host with the local port.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setApplicationName("ScanWritr").setRootUrl("https://localhost:" + server.getPort() + "/").build();
    }

    public String query(String parent, String name) {
        // The name is placed between single quotes without escaping, so callers escape quotes
        // themselves: the Java literal Doc\\'s.swrd reaches the query as Doc\'s.swrd.
        return "'" + parent + "' in parents and name = '" + name + "' and trashed = false";
    }

    @Test
    public void filesAreMadeFoundReadByRangeUpdatedMovedCopiedAndDeleted() throws Exception {
        Drive drive = drive("google:user@example.com:1");
        File folder = drive.files().create(new File().setName("Work").setMimeType(DriveServer.FOLDER_MIME)
                .setParents(Collections.singletonList("root"))).execute();
        File doc = drive.files().create(new File().setName("Doc's.swrd").setParents(Collections.singletonList(folder.getId())),
                new ByteArrayContent("application/octet-stream", "0123456789".getBytes(UTF_8))).execute();
        assertEquals(doc.getId(), drive.files().list().setQ(query(folder.getId(), "Doc\\'s.swrd")).execute().getFiles().get(0).getId());

        Drive.Files.Get get = drive.files().get(doc.getId());
        // Range ends are inclusive, so bytes 2 to 4 of "0123456789" are the three characters
        // "234".
        get.getRequestHeaders().setRange("bytes=2-4");
        HttpResponse response = get.executeMedia();
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        response.download(part);
        assertEquals("234", part.toString("UTF-8"));

        File updated = drive.files().update(doc.getId(), new File(), new ByteArrayContent("application/octet-stream", "new".getBytes(UTF_8))).execute();
        // Replacing the content must move the modified time on.
        assertNotEquals(doc.getModifiedTime().getValue(), updated.getModifiedTime().getValue());
        // One update both renames the file and changes its parent, after which the parents list
        // must hold only root.
        File moved = drive.files().update(doc.getId(), new File().setName("Moved.swrd")).setAddParents("root").setRemoveParents(folder.getId()).execute();
        assertEquals(Collections.singletonList("root"), moved.getParents());
        // The copy is made after the update, so its content must be "new" rather than the first
        // ten digits.
        File copy = drive.files().copy(doc.getId(), new File().setName("Copy.swrd")).execute();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        drive.files().get(copy.getId()).executeMediaAndDownloadTo(all);
        assertEquals("new", all.toString("UTF-8"));

        drive.files().delete(doc.getId()).execute();
        // After the delete, root holds the Work folder and the copy, which makes two items.
        assertEquals(2, drive.files().list().setQ("'root' in parents and trashed = false").execute().getFiles().size());
    }

    @Test
    public void aTokenNotFromGoogleSignInIsRefused() throws Exception {
        try {
            drive("expired").files().list().setQ("'root' in parents").execute();
            // fail is reached only if the call returns, so a server that accepts this token fails
            // the test.
            fail();
        } catch (GoogleJsonResponseException e) {
            assertEquals(401, e.getDetails().getCode());
        }
    }
}
