package com.belretro.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.belretro.android.crypto.MogEncrypter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native downloader and playback server, used the way DownloadQueueManager and MogMediaPlayer use them. */
@RunWith(RobolectricTestRunner.class)
public class MogDownloaderTest {

    private final byte[] audio = new byte[300000];
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<Integer> rangeStarts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;
    private String key;
    private File file;

    @Before
    public void setUp() throws Exception {
        // the app loads libMOG in MogService's static initializer
        Class.forName("com.belretro.android.service.bindings.MogService");
        key = MogEncrypter.getCryptoKey(RuntimeEnvironment.getApplication());
        file = File.createTempFile("track", ".mp3");
        new Random(7).nextBytes(audio);
        // sends the first half, then holds the rest back until the gate opens; honours "Range: bytes=N-"
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            rangeStarts.add(from);
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (audio.length - 1) + "/" + audio.length);
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, audio.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = Math.max(from, audio.length / 2);
                out.write(audio, from, half - from);
                out.flush();
                gate.await();
                out.write(audio, half, audio.length - half);
            } catch (Exception e) {
                // the downloader went away
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
        file.delete();
    }

    @Test
    public void downloadLandsScrambledAndPlaysBackWhileDownloading() throws Exception {
        MogDownloader downloader = new MogDownloader(file.getAbsolutePath(), key, false);
        downloader.setUrl(url, 320);
        downloader.start();
        waitForProgress(downloader);
        // plays while the rest is still held back, then gets the rest as it arrives
        int half = audio.length / 2;
        try (InputStream playing = open(downloader.getNewPlaybackUrl(), null)) {
            assertArrayEquals(Arrays.copyOf(audio, half), playing.readNBytes(half));
            gate.countDown();
            assertArrayEquals(Arrays.copyOfRange(audio, half, audio.length), playing.readAllBytes());
        }
        assertEquals(MogDownloader.State.DONE, waitWhileRunning(downloader));
        assertEquals(1.0f, downloader.getDownloadProgress(), 0f);

        byte[] onDisk = Files.readAllBytes(file.toPath());
        assertEquals(audio.length, onDisk.length);
        assertFalse(Arrays.equals(audio, onDisk));

        String fileUrl = new MogFile(file.getAbsolutePath(), key).getNewPlaybackUrl();
        assertArrayEquals(Arrays.copyOfRange(audio, 1000, audio.length), open(fileUrl, "bytes=1000-").readAllBytes());
        assertThrows(Exception.class, () -> new MogFile(file.getAbsolutePath() + ".missing", key));
        downloader.cleanup();
        downloader.cleanup();
    }

    @Test
    public void pauseThenResumeGivesTheWholeFile() throws Exception {
        MogDownloader downloader = new MogDownloader(file.getAbsolutePath(), key);
        downloader.setUrl(url, 320);
        downloader.start();
        waitForProgress(downloader);
        downloader.pause();
        assertEquals(MogDownloader.State.PAUSED, downloader.getState());
        long kept = file.length();
        gate.countDown();

        downloader.setUrl(url, downloader.getBitrate());
        downloader.start();
        assertEquals(MogDownloader.State.DONE, waitWhileRunning(downloader));
        assertEquals(List.of(0, (int) kept), rangeStarts);
        assertArrayEquals(audio, open(new MogFile(file.getAbsolutePath(), key).getNewPlaybackUrl(), null).readAllBytes());
    }

    @Test
    public void refusedConnectionIsANetworkError() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        MogDownloader downloader = new MogDownloader(file.getAbsolutePath(), key);
        downloader.setUrl("http://localhost:" + port + "/track.mp3", 320);
        downloader.start();
        assertEquals(MogDownloader.State.ERROR, waitWhileRunning(downloader));
        assertEquals(MogDownloader.MOG_ERROR_NETWORK_ERROR, downloader.getError());
    }

    private static void waitForProgress(MogDownloader downloader) throws Exception {
        for (int i = 0; i < 1000 && downloader.getDownloadProgress() < 0.5f; i++) {
            Thread.sleep(10);
        }
    }

    /** Polls like DownloadQueueManager's download thread. */
    private static MogDownloader.State waitWhileRunning(MogDownloader downloader) throws Exception {
        MogDownloader.State state = downloader.getState();
        for (int i = 0; i < 1000 && (state == MogDownloader.State.CONNECTING || state == MogDownloader.State.DOWNLOADING); i++) {
            Thread.sleep(10);
            state = downloader.getState();
        }
        return state;
    }

    private static InputStream open(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        return connection.getInputStream();
    }
}
