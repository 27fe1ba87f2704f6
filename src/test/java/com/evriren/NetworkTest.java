/*
 * Runs the download, size-request and upload services against real HTTP servers bound to
 * 127.0.0.1. Each test checks both what the server received and what the engine is told through
 * recorded callbacks. serve() starts a JDK HttpServer on a free port, with one handler for each
 * case: fixed-length, chunked, held-open and upload replies. Handlers run on server threads, so
 * the values they record are read only after the completion callback has arrived.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivadex.host.ShadowAMTRoot;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads, size requests and uploads against a local HTTP server on 127.0.0.1. */
public class NetworkTest extends GameTest
{
    private HttpServer mServer;
    /**
     * Collects the X-A and X-B values of each /file request joined by a comma, with null for a
     * missing header.
     */
    private final List<String> mHeaders = new ArrayList<String>();
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile byte[] mUploaded;
    /**
     * Keeps the /slow reply open until a test or stopServer counts it down.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);

    private static byte[] payload(int size)
    {
        // Each byte is i * 31 cut to a byte, giving a repeatable pattern of any size that can be
        // compared byte for byte.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31);
        return data;
    }

    private String serve()
    {
        try
        {
            // Port 0 lets the system pick a free port, which is read back below to build the URL.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
        mServer.createContext("/file", exchange -> {
            mHeaders.add(exchange.getRequestHeaders().getFirst("X-A") + "," + exchange.getRequestHeaders().getFirst("X-B"));
            byte[] body = payload(100000);
            if (exchange.getRequestMethod().equals("HEAD"))
            {
                // For HEAD the length goes in a header, and -1 tells HttpServer that no body
                // follows, so a size request gets Content-Length without any data.
                exchange.getResponseHeaders().set("Content-Length", "" + body.length);
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.createContext("/chunked", exchange -> {
            // A response length of 0 makes HttpServer send the body chunked, with no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(payload(100000));
            exchange.close();
        });
        mServer.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Ten bytes are flushed so the download has started, then the reply is held until
            // mRelease opens or 10 seconds pass.
            out.write(payload(10));
            out.flush();
            try
            {
                mRelease.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        mServer.createContext("/upload", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // The whole multipart request body is kept so the test can look for the field name and
            // the data.
            in.transferTo(all);
            mUploaded = all.toByteArray();
            byte[] reply = "stored".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.createContext("/upload-chunked", exchange -> {
            // The request body is drained before replying, and the reply is chunked so that it
            // carries no length.
            exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(payload(100000));
            exchange.close();
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        // Releasing the latch first lets a held /slow handler finish before the server stops with
        // no delay.
        mRelease.countDown();
        if (mServer != null)
            mServer.stop(0);
    }

    @Test
    public void downloadSendsHeaderParamsReportsProgressAndCompletesWithTheData()
    {
        String url = serve() + "/file";
        // Header params are name|value pairs: X-A=1 and X-B=2 are sent and the unpaired odd is
        // dropped, as the recorded 1,2 shows. Callback id 1 is echoed back.
        AMTRoot.loadDataFromURLAsync(url, 1, 2, 0, "X-A|1|X-B|2|odd");
        ShadowAMTRoot.Call done = await("onDownloadComplete");

        assertEquals("1,2", mHeaders.get(0));
        assertEquals(url, done.arg(0));
        assertEquals(1L, done.arg(1));
        assertEquals(100000, done.arg(3));
        // The buffer handed on can be longer than the data, so only the first arg(3) bytes are
        // compared.
        assertArrayEquals(payload(100000), java.util.Arrays.copyOf((byte[]) done.arg(2), 100000));
        ShadowAMTRoot.Call last = ShadowAMTRoot.last("onDownloadProgress");
        // The last progress call reports 100 and the full 100000 bytes.
        assertEquals(100, last.arg(2));
        assertEquals(100000, last.arg(3));
    }

    @Test
    public void downloadWithoutALengthGrowsItsBuffer()
    {
        // With no Content-Length, no progress calls are made, yet all 100000 bytes still arrive.
        AMTRoot.loadDataFromURLAsync(serve() + "/chunked", 1, 0, 0, "");
        ShadowAMTRoot.Call done = await("onDownloadComplete");
        assertEquals(100000, done.arg(3));
        assertArrayEquals(payload(100000), java.util.Arrays.copyOf((byte[]) done.arg(2), 100000));
        assertNull(ShadowAMTRoot.last("onDownloadProgress"));
    }

    @Test
    public void streamingHandsOnEachChunkAndCompletesWithTheTotalOnly()
    {
        // With 3 as the fourth argument, the data goes out as onDownloadStreaming chunks, and the
        // completion carries no buffer, only the total.
        AMTRoot.loadDataFromURLAsync(serve() + "/file", 1, 0, 3, "");
        ShadowAMTRoot.Call done = await("onDownloadComplete");
        assertNull(done.arg(2));
        assertEquals(100000, done.arg(3));
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (ShadowAMTRoot.Call chunk : ShadowAMTRoot.calls("onDownloadStreaming"))
            streamed.write((byte[]) chunk.arg(2), 0, (Integer) chunk.arg(3));
        assertArrayEquals(payload(100000), streamed.toByteArray());
    }

    @Test
    public void aCancelledDownloadCompletesWithNoData()
    {
        // The task is built directly so the test has a handle to cancel. The held /slow reply
        // keeps it running until the cancel, and the latch is released afterwards.
        DownloadTask task = new DownloadTask(serve() + "/slow", 4, 0, 0, "");
        task.execute();
        task.cancel(true);
        mRelease.countDown();
        ShadowAMTRoot.Call done = await("onDownloadComplete");
        assertEquals(4L, done.arg(1));
        assertNull(done.arg(2));
        // A cancelled download completes with its id 4, no data and size 0.
        assertEquals(0, done.arg(3));
    }

    @Test
    public void aDownloadCutOffPartwayCompletesWithNoData() throws Exception
    {
        // A raw socket lets the reply promise 100000 bytes but send only 1000 before closing.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            Thread reply = new Thread(() -> {
                try (Socket socket = server.accept())
                {
                    // The request is read before anything is written, so the reply does not come
                    // before the request was sent.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(payload(1000));
                    out.flush();
                }
                catch (java.io.IOException e)
                {
                }
            });
            reply.start();
            AMTRoot.loadDataFromURLAsync("http://127.0.0.1:" + server.getLocalPort() + "/file", 5, 0, 0, "");
            ShadowAMTRoot.Call done = await("onDownloadComplete");
            assertNull(done.arg(2));
            assertEquals(0, done.arg(3));
            // Joining the reply thread ends it within the test, before the server socket closes.
            reply.join();
        }
    }

    @Test
    public void dataSizeIsAskedWithHead()
    {
        String url = serve() + "/file";
        // The size comes from the HEAD reply's Content-Length and is returned as the third
        // argument, with id 8 as the second.
        AMTRoot.requestDataSizeFromURLAsync(url, 8);
        ShadowAMTRoot.Call done = await("onRequestDataSizeComplete");
        assertEquals(url, done.arg(0));
        assertEquals(8L, done.arg(1));
        assertEquals(100000, done.arg(2));
    }

    @Test
    public void sendPostsTheDataAsAFileFieldAndHandsOnTheReply()
    {
        // The data is posted as a multipart file field named userfile, followed by the closing
        // boundary.
        AMTRoot.sendDataAsync(serve() + "/upload", "save-game".getBytes(StandardCharsets.UTF_8), 6);
        ShadowAMTRoot.Call done = await("onSendComplete");
        assertEquals("stored", new String((byte[]) done.arg(0), StandardCharsets.UTF_8));
        // The second argument is the reply's length, 6 bytes for stored, and the third is the
        // callback id, here also 6. The next test's 100000 tells the two apart.
        assertEquals(6, done.arg(1));
        assertEquals(6L, done.arg(2));
        String body = new String(mUploaded, StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"userfile\""));
        assertTrue(body.contains("\r\n\r\nsave-game\r\n--*****--"));
    }

    @Test
    public void sendHandsOnAWholeReplyThatComesWithoutALength()
    {
        AMTRoot.sendDataAsync(serve() + "/upload-chunked", new byte[] {1}, 7);
        ShadowAMTRoot.Call done = await("onSendComplete");
        // A chunked reply with no length is still handed on whole.
        assertArrayEquals(payload(100000), (byte[]) done.arg(0));
        assertEquals(100000, done.arg(1));
    }
}
