/*
 * Tests MediaSysInfo against the machine running the tests rather than a fake. The CPU count is
 * compared with the host's /sys entries, memory info is checked through the log, and the sampling
 * thread is started and stopped twice. HttpUrlGet is exercised against a local JDK HttpServer that
 * serves plain, gzip-encoded and 404 responses.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaSysInfoTest {

    @Test
    public void cpuDataFromProcAndSys() {
        // Counts the host's cpu0, cpu1 and so on, which GetNumCores is expected to match.
        String[] cpus = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu[0-9]+"));
        assertEquals(cpus.length, MediaSysInfo.GetNumCores());
        // Index -1 and core 0 must both give a positive idle time below the total.
        for (int index : new int[] {-1, 0}) {
            Map<String, Long> data = MediaSysInfo.GetCPUData(index);
            assertTrue(data.get("total_time") > data.get("idle"));
            assertTrue(data.get("idle") > 0);
        }
        // An index with no such core gives zeros, not an exception or missing keys.
        Map<String, Long> missing = MediaSysInfo.GetCPUData(9999);
        assertEquals(0, (long) missing.get("total_time"));
        assertEquals(0, (long) missing.get("idle"));
        MediaSysInfo.sample_fre = 50;
        Locale locale = Locale.getDefault();
        // A locale whose decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            // GetUsage must still give a value from 0 to 100 when numbers format with a comma, as
            // in 12,5 rather than 12.5.
            double usage = MediaSysInfo.GetUsage(-1);
            assertTrue(usage >= 0 && usage <= 100);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void totalMemoryLogsMeminfo() {
        MediaSysInfo.GetTotalMemory();
        // Passes if any line logged under MediaSdk.TAG starts with ---MemTotal:; the returned
        // value is not checked.
        assertTrue(ShadowLog.getLogsForTag(MediaSdk.TAG).stream().anyMatch(l -> l.msg.startsWith("---MemTotal:")));
    }

    @Test
    public void samplingThreadStopsAndStartsAgain() throws Exception {
        MediaSysInfo info = new MediaSysInfo();
        assertTrue(info.Start());
        Thread thread = info._infoThread;
        assertTrue(info.Stop());
        // join returns after ten seconds even if the thread is still running, and isAlive then
        // fails the test.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // A second Start after Stop must create a new live thread, since a finished Thread cannot
        // be started again.
        assertTrue(info.Start());
        assertTrue(info._infoThread.isAlive());
        assertTrue(info.Stop());
    }

    @Test
    public void httpGetGivesBodyOrEmpty() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            int code = 200;
            if (exchange.getRequestURI().getPath().equals("/gzip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(body);
                }
                body = bytes.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            } else if (exchange.getRequestURI().getPath().equals("/missing")) {
                code = 404;
            }
            // For /gzip the body is the compressed bytes, so HttpUrlGet must undo Content-Encoding
            // to return hello. /missing sends hello with a 404, and HttpUrlGet is expected to
            // return an empty string instead.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("hello", MediaSysInfo.HttpUrlGet(base + "/plain"));
            assertEquals("hello", MediaSysInfo.HttpUrlGet(base + "/gzip"));
            assertEquals("", MediaSysInfo.HttpUrlGet(base + "/missing"));
        } finally {
            server.stop(0);
        }
    }
}
