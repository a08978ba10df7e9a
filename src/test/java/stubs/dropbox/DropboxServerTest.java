/*
 * Starts a local HTTPS server over a temporary folder, signs in through its token endpoint, and
 * builds a Dropbox SDK client whose requests are redirected to that server. The tests cover
 * upload, recursive listing, ranged download, move, copy and delete. They also cover revision
 * conflicts, account lookup and token revocation, plus an upload session that is finished at a
 * wrong offset, corrected from the server's reply and then completed. Every test uses the client
 * built in start, so the server must be running before signIn opens its connection.
 */
package stubs.dropbox;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Dropbox stand-in through the real Dropbox SDK, called as DropboxManager calls it (with the
 * host and requestor its pref_dropbox_host setting gives). These go through DropboxManager once it
 * is in the build.
 */
public class DropboxServerTest {
    @Rule
    public TemporaryFolder state = new TemporaryFolder();

    public DropboxServer server;
    public DbxClientV2 client;

    @Before
    public void start() throws Exception {
        // Port 0 is passed, so signIn and client both read the real port from getPort afterwards.
        server = DropboxServer.start(state.getRoot(), 0);
        client = client(signIn());
    }

    @After
    public void stop() {
        server.stop();
    }

    public String signIn() throws Exception {
        // Posts an authorization-code form to the server's token endpoint. The access_token field
        // of the JSON reply becomes the token every client call sends.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.getPort() + "/oauth2/token").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("code=any&grant_type=authorization_code".getBytes(UTF_8));
        }
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject().get("access_token").getAsString();
    }

    public DbxClientV2 client(String token) {
        String host = "localhost:" + server.getPort();
        DbxRequestConfig config = DbxRequestConfig.newBuilder("ScanWritr").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+", "https://" + host), headers, streaming);
            }

            protected void configureConnection(HttpsURLConnection connection) {
                // The JVM default SSL socket factory is used instead of the SDK's own settings, so
                // the local server's certificate is checked against the default trust store.
                connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            }
        }).build();
        return new DbxClientV2(config, token);
    }

    public FileMetadata upload(String path, byte[] data, WriteMode mode) throws Exception {
        // Autorename is off, so a name clash or a stale revision comes back as an exception
        // instead of a renamed file.
        return client.files().uploadBuilder(path).withAutorename(false).withMode(mode).uploadAndFinish(new ByteArrayInputStream(data));
    }

    @Test
    public void filesGoUpAreListedReadByRangeMovedCopiedAndDeleted() throws Exception {
        FileMetadata up = upload("/Work/Doc.swrd", "0123456789".getBytes(UTF_8), WriteMode.OVERWRITE);
        // Uploading to /Work/Doc.swrd also creates /Work. The recursive listing of the root, given
        // as "", therefore holds two entries, the folder first and then the file.
        List<Metadata> entries = client.files().listFolderBuilder("").withRecursive(true).start().getEntries();
        assertEquals(2, entries.size());
        assertEquals("/Work/Doc.swrd", entries.get(1).getPathDisplay());
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // The SDK's range takes a start and a length, so (2, 3) reads "234", the same bytes as an
        // inclusive 2-4.
        client.files().downloadBuilder(up.getId()).range(2, 3).download(part);
        assertEquals("234", part.toString("UTF-8"));

        FileMetadata moved = (FileMetadata) client.files().move("/Work/Doc.swrd", "/Work/Renamed.swrd");
        assertEquals(up.getId(), moved.getId());
        client.files().copyV2("/Work", "/Copy");
        // The lookup uses lower case while pathDisplay keeps the original case, so paths must
        // match without regard to case.
        assertEquals("/Copy/Renamed.swrd", client.files().getMetadata("/copy/renamed.swrd").getPathDisplay());
        client.files().deleteV2("/Work");
        // With /Work deleted, only /Copy and /Copy/Renamed.swrd remain.
        assertEquals(2, client.files().listFolderBuilder("").withRecursive(true).start().getEntries().size());
    }

    @Test
    public void aStaleRevisionIsAConflictAndARevokedTokenIsRefused() throws Exception {
        FileMetadata first = upload("/Doc.swrd", new byte[]{1}, WriteMode.OVERWRITE);
        // This upload names the revision that is still current, so it succeeds and makes a newer
        // one.
        upload("/Doc.swrd", new byte[]{2}, WriteMode.update(first.getRev()));
        try {
            // first's revision is now stale, so this upload must fail with a path conflict.
            upload("/Doc.swrd", new byte[]{3}, WriteMode.update(first.getRev()));
            fail();
        } catch (UploadErrorException e) {
            assertTrue(e.errorValue.getPathValue().getReason().isConflict());
        }
        assertEquals("user@dropbox.localhost", client.users().getCurrentAccount().getEmail());
        // After the revoke, the same client's token must be refused on its next call.
        client.auth().tokenRevoke();
        try {
            client.files().getMetadata("/Doc.swrd");
            fail();
        } catch (InvalidAccessTokenException e) {
            // expected
        }
    }

    @Test
    public void anUploadSessionResumesAtTheOffsetTheServerHolds() throws Exception {
        byte[] data = new byte[10];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The session is opened with bytes 0 to 3, so the server holds offset 4.
        String session = client.files().uploadSessionStart().uploadAndFinish(new ByteArrayInputStream(data, 0, 4), 4).getSessionId();
        CommitInfo commit = CommitInfo.newBuilder("/Big.swrd").withAutorename(false).withMode(WriteMode.OVERWRITE).build();
        try {
            // Claiming offset 6 while the server holds 4 must fail, and the error must report 4 as
            // the correct offset.
            client.files().uploadSessionFinish(new UploadSessionCursor(session, 6), commit).uploadAndFinish(new ByteArrayInputStream(data, 6, 4), 4);
            fail();
        } catch (UploadSessionFinishErrorException e) {
            assertEquals(4, e.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset());
        }
        // Appending bytes 4 and 5 at offset 4 moves the server to 6, where finishing with the last
        // four bytes completes all ten.
        client.files().uploadSessionAppendV2(new UploadSessionCursor(session, 4)).uploadAndFinish(new ByteArrayInputStream(data, 4, 2), 2);
        FileMetadata done = client.files().uploadSessionFinish(new UploadSessionCursor(session, 6), commit).uploadAndFinish(new ByteArrayInputStream(data, 6, 4), 4);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        client.files().downloadBuilder(done.getPathLower()).download(all);
        // The stored file must equal bytes 0 through 9 in order, which proves no part was lost or
        // repeated.
        assertArrayEquals(data, all.toByteArray());
    }
}
