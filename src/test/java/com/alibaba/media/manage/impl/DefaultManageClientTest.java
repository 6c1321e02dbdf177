/*
 * Exercises each manage-client operation against a local media server process that is started once
 * for the whole class from stubs/MediaServer.java. start() launches the process on a free port,
 * reads that port from its first output line, points the static MediaConfiguration.MANAGE_ENDPOINT
 * at it, and builds one client whose keys match the server's. stop() kills the process. All tests
 * share the server's storage, so each test works in its own folder (/files, /dirs, /async, /media,
 * /scan, /cdn). Because of this, the exact listing counts do not depend on test order. fetched()
 * seeds files by having the server download a local temp file.
 */
package com.alibaba.media.manage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.media.MediaConfiguration;
import com.alibaba.media.MediaDir;
import com.alibaba.media.MediaFile;
import com.alibaba.media.MultiScanResult;
import com.alibaba.media.Result;
import com.alibaba.media.common.PagedList;
import com.alibaba.media.manage.FileResource;
import com.alibaba.media.manage.GlobalFileResource;
import com.alibaba.media.manage.MediaEncodeRequest;
import com.alibaba.media.manage.MediaEncodeTask;
import com.alibaba.media.manage.PornFeedback;
import com.alibaba.media.manage.SnapshotRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the manage client against the stand-in service in stubs/.
 */
public class DefaultManageClientTest {
    /**
     * One server process serves every test. It has to be destroyed in stop() or it outlives the
     * test run.
     */
    private static Process server;
    /**
     * Signs with "SK", the same secret the server is started with. Every test uses this client
     * except the wrong-key case, which builds its own.
     */
    private static DefaultManageClient client;

    @BeforeClass
    public static void start() throws Exception {
        // Launches the running JDK on a single source file, so the relative path only resolves
        // when tests run from the project root. The arguments are port 0 (a free port), then AK,
        // SK and CDN_KEY, which must match configuration("SK") and the key given to
        // generateSignedUrl. Inherited stderr puts server errors in the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaServer.java", "0", "AK",
                "SK", "CDN_KEY").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its bound port. The server prints it only after it has
        // started, so no test can run before it listens.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The field is static and the client reads it per request, as the last test relies on when
        // it swaps the endpoint on an existing client.
        MediaConfiguration.MANAGE_ENDPOINT = "http://localhost:" + port;
        client = new DefaultManageClient(configuration("SK"));
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * Fixed AK and namespace "ns". Any secret other than "SK" produces signatures the server
     * rejects.
     */
    private static MediaConfiguration configuration(String sk) {
        MediaConfiguration configuration = new MediaConfiguration();
        configuration.setAk("AK");
        configuration.setSk(sk);
        configuration.setNamespace("ns");
        return configuration;
    }

    /** Stores a local file of that text as ns:dir/name through fetch. */
    private static GlobalFileResource fetched(String dir, String name, String text) throws Exception {
        File local = File.createTempFile("local", ".txt");
        // The text is written as UTF-8 bytes, so the stored size equals the byte count: "bravo!"
        // gives 6.
        Files.write(local.toPath(), text.getBytes("UTF-8"));
        GlobalFileResource to = new GlobalFileResource("ns", dir, name);
        // Passes a file: URI that the server opens itself, which works because both run on this
        // machine. Checking 200 here makes a failed setup fail at its source.
        assertEquals(200, client.fetch(local.toURI().toString(), to).getHttpStatus());
        return to;
    }

    @Test
    public void filesExistReadListAndDelete() throws Exception {
        fetched("/files", "a.txt", "alpha");
        fetched("/files", "b.txt", "bravo!");
        assertTrue(client.existsFile("/files", "a.txt").getData());

        MediaFile file = client.getFile("/files", "b.txt").getData();
        assertEquals("b.txt", file.getName());
        assertEquals("/files", file.getDir());
        assertEquals(6, file.getSize());
        // The public URL is the namespace followed by dir and name: ns + /files + /b.txt.
        assertTrue(file.getUrl().endsWith("/ns/files/b.txt"));

        // A page size of 1000 fetches everything in one page. Entries come back sorted by name, so
        // a.txt is at index 0.
        PagedList<MediaFile> page = client.listFiles("/files", 1, 1000).getData();
        assertEquals(2, page.getTotalCount());
        assertEquals("a.txt", page.get(0).getName());
        assertEquals("b.txt", page.get(1).getName());

        assertTrue(client.deleteFile("/files", "a.txt").isSuccess());
        // After deletion, exists reports false as data rather than as an error.
        assertEquals(false, client.existsFile("/files", "a.txt").getData());
    }

    @Test
    public void resourceNotFoundIsNoError() {
        // A missing file must come back as status 404 with no data and no error code.
        Result<MediaFile> file = client.getFile("/none", "x.txt");
        assertEquals(404, file.getHttpStatus());
        assertNull(file.getData());
        assertNull(file.getCode());
        // Listing a folder that does not exist still yields a non-null page, with a total of 0.
        assertEquals(0, client.listFiles("/none", 1, 10).getData().getTotalCount());
        assertNull(client.deleteFile("/none", "x.txt").getCode());
        assertNull(client.getSnapshotResult("no-such-task").getCode());
    }

    @Test
    public void foldersCreateTestListAndDelete() {
        assertTrue(client.createDir("/dirs/one").isSuccess());
        assertTrue(client.createDir("/dirs/two").isSuccess());
        assertTrue(client.existsDir("/dirs/two").getData());

        // For folders, getDir() holds the full path of the sub-folder ("/dirs/one") and getName()
        // holds only its last segment ("two").
        PagedList<MediaDir> page = client.listDirs("/dirs", 1, 1000).getData();
        assertEquals(2, page.getTotalCount());
        assertEquals("/dirs/one", page.get(0).getDir());
        assertEquals("two", page.get(1).getName());

        // Deleting the parent also removes its sub-folders.
        assertTrue(client.deleteDir("/dirs").isSuccess());
        assertEquals(false, client.existsDir("/dirs/one").getData());
    }

    @Test
    public void asyncFetchStoresTheFileLater() throws Exception {
        // An empty file is enough: only its arrival is checked, not its content.
        File local = File.createTempFile("local", ".txt");
        assertTrue(client.asyncFetch(local.toURI().toString(), new GlobalFileResource("ns", "/async", "a.txt")).isSuccess());
        // Polls at most 50 times at 100 ms, about five seconds, and stops early as soon as the
        // file appears.
        for (int i = 0; i < 50 && !client.existsFile("/async", "a.txt").getData(); i++) {
            Thread.sleep(100);
        }
        assertTrue(client.existsFile("/async", "a.txt").getData());
    }

    @Test
    public void mediaEncodeAndSnapshotTasks() throws Exception {
        MediaEncodeRequest encode = new MediaEncodeRequest();
        encode.setInput(fetched("/media", "in.amr", "sound"));
        encode.setOutput(new GlobalFileResource("ns", "/media", "out.mp3"));
        encode.setEncodeTemplate("amr_mp3");
        // The task id is queried straight away with no polling, so the result must be ready at
        // once.
        String taskId = client.mediaEncode(encode).getData();
        MediaEncodeTask task = client.getMediaEncodeResult(taskId).getData();
        assertEquals(taskId, task.getTaskId());
        assertEquals("SUCCESS", task.getStatus());
        assertTrue(client.existsFile("/media", "out.mp3").getData());

        SnapshotRequest snapshot = new SnapshotRequest();
        snapshot.setInput(encode.getInput());
        snapshot.setOutput(new GlobalFileResource("ns", "/media", "shot.jpg"));
        snapshot.setTime("1000");
        // A snapshot of an existing input reports status 200.
        assertEquals(200, client.getSnapshotResult(client.snapshot(snapshot).getData()).getHttpStatus());
        // The same request is reused with an input that was never stored, so the task result must
        // carry the code "TaskFailed".
        snapshot.setInput(new GlobalFileResource("ns", "/media", "missing.mp4"));
        assertEquals("TaskFailed", client.getSnapshotResult(client.snapshot(snapshot).getData()).getCode());
    }

    @Test
    public void scansNameEachItemInOrder() throws Exception {
        GlobalFileResource stored = fetched("/scan", "a.jpg", "picture");
        FileResource missing = new FileResource("/scan", "missing.jpg");

        // Scanning by URL names each result after its URL, in argument order.
        MultiScanResult byUrl = client.scanPorn("http://pics/1.jpg", "http://pics/2.jpg").getData();
        assertEquals("http://pics/2.jpg", byUrl.getResult().get(1).getName());
        assertEquals(2, byUrl.getResult().size());

        // Each overload (plain FileResource and GlobalFileResource, porn and advertising) must
        // keep argument order: the stored file at index 0, the missing one at index 1.
        assertLabels(client.scanPorn(stored, missing));
        assertLabels(client.scanPorn(new GlobalFileResource[] {stored, new GlobalFileResource("ns", "/scan", "missing.jpg")}));
        assertLabels(client.scanAdvertising(stored, missing));
        assertLabels(client.scanAdvertising(new GlobalFileResource[] {stored, new GlobalFileResource("ns", "/scan", "missing.jpg")}));
        // A scanned resource is named by its resource id.
        assertEquals(stored.toResourceId(), client.scanPorn(stored).getData().getResult().get(0).getName());
    }

    private static void assertLabels(Result<MultiScanResult> r) {
        // The server's message is passed as the failure text, so a non-200 answer shows why.
        assertEquals(r.getMessage(), 200, r.getHttpStatus());
        assertEquals("normal", r.getData().getResult().get(0).getLabel());
        assertEquals("ResourceNotFound", r.getData().getResult().get(1).getLabel());
    }

    @Test
    public void feedBackSendsEachItem() {
        PornFeedback first = new PornFeedback();
        first.setName("http://pics/1.jpg");
        first.setLabel("porn");
        PornFeedback second = new PornFeedback();
        second.setName("http://pics/2.jpg");
        second.setLabel("normal");
        // Two feedback items go out in one call. Only overall success is checked.
        assertTrue(client.feedBack(first, second).isSuccess());
    }

    @Test
    public void signedUrlIsServedOnlyWithItsKey() throws Exception {
        fetched("/cdn", "a.txt", "served");
        // The URL is signed with the same CDN key the server was started with, so the file's first
        // line can be read back.
        String signed = client.generateSignedUrl(MediaConfiguration.MANAGE_ENDPOINT, "ns/cdn/a.txt", "CDN_KEY", 60L).getData();
        HttpURLConnection connection = (HttpURLConnection) new URL(signed).openConnection();
        assertEquals("served", new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());

        String other = client.generateSignedUrl(MediaConfiguration.MANAGE_ENDPOINT, "ns/cdn/a.txt", "OTHER", 60L).getData();
        // A URL signed with any other key must be refused with 403.
        assertEquals(403, ((HttpURLConnection) new URL(other).openConnection()).getResponseCode());
    }

    @Test
    public void wrongSkAndNoServiceAreErrors() throws Exception {
        // A client with the wrong secret gets 403 "InvalidSignature", and still gets a request id.
        Result<Boolean> r = new DefaultManageClient(configuration("WRONG")).existsDir("/");
        assertEquals(403, r.getHttpStatus());
        assertEquals("InvalidSignature", r.getCode());
        assertNotNull(r.getRequestId());

        String endpoint = MediaConfiguration.MANAGE_ENDPOINT;
        // Binding port 0 and closing the socket gives a port with nothing listening, so the next
        // call cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        MediaConfiguration.MANAGE_ENDPOINT = "http://localhost:" + closed.getLocalPort();
        try {
            r = client.existsDir("/");
            // A connection failure is returned, not thrown: status 0, code "ClientError", and the
            // exception in getT().
            assertEquals(0, r.getHttpStatus());
            assertEquals("ClientError", r.getCode());
            assertNotNull(r.getT());
        } finally {
            // Restored in finally so that the tests that follow still reach the server even if an
            // assertion fails.
            MediaConfiguration.MANAGE_ENDPOINT = endpoint;
        }
    }
}
