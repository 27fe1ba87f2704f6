/*
 * Tests, without launching the game, three parts it depends on. The first is StartTaskQueue's
 * timing on the main looper, including steps that pause for continueRun. The second is
 * ContextFactory's handling of the shared loading context, driven through a recording EGL10 proxy.
 * The third is UnzipUtil's rule that entries escaping the destination are skipped.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Rules the game rests on that need no running game: the start queue, the loading thread's shared
 * GL context and the unzip path check.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Steps record their names here, so both order and timing can be read back.
     */
    private final List<String> mRan = new ArrayList<String>();

    private Runnable step(final String name)
    {
        return () -> mRan.add(name);
    }

    private static void advance(long ms)
    {
        // This moves the main looper's clock forward, running every message that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startQueueRunsStepsInOrderWithTheirDelays()
    {
        StartTaskQueue queue = new StartTaskQueue();
        queue.add(step("a"));
        queue.add(step("b"), 100, true);
        queue.add(step("c"));
        // Trace with run(50): a runs at 50 ms and b at 80, 30 ms after a, which set no delay. b's
        // 100 ms delay is then waited after b, so c runs at 180.
        queue.run(50);

        advance(49);
        assertEquals(List.of(), mRan);
        advance(1);
        assertEquals(List.of("a"), mRan);
        advance(29);
        assertEquals(List.of("a"), mRan);
        advance(1);
        assertEquals(List.of("a", "b"), mRan);
        advance(99);
        assertEquals(List.of("a", "b"), mRan);
        advance(1);
        assertEquals(List.of("a", "b", "c"), mRan);
    }

    @Test
    public void aStepWithoutAutoContinueWaitsForContinueRunThenItsDelay()
    {
        StartTaskQueue queue = new StartTaskQueue();
        // With auto-continue false, the queue stops after "wait" however long the clock runs;
        // continueRun then waits that step's 40 ms before "next".
        queue.add(step("wait"), 40, false);
        queue.add(step("next"));
        queue.run(0);
        advance(1000);
        assertEquals(List.of("wait"), mRan);

        queue.continueRun();
        advance(39);
        assertEquals(List.of("wait"), mRan);
        advance(1);
        assertEquals(List.of("wait", "next"), mRan);
    }

    @Test
    public void clearDropsWhatIsLeftAndTheQueueRunsOnceAtATime()
    {
        StartTaskQueue queue = new StartTaskQueue();
        queue.add(step("a"));
        queue.add(step("b"));
        queue.run(10);
        try
        {
            // A second run while one is pending must throw.
            queue.run(10);
            fail("a running queue must refuse a second run");
        }
        catch (RuntimeException expected)
        {
        }
        advance(10);
        // By 10 ms, a has run; clear drops b, so nothing more runs.
        queue.clear();
        advance(1000);
        assertEquals(List.of("a"), mRan);
    }

    @Test
    public void aRecreatedMainContextGetsNewSharedContextsAndTheOldOnesAreDestroyed()
    {
        final List<EGLContext> destroyed = new ArrayList<EGLContext>();
        final List<EGLContext> current = new ArrayList<EGLContext>();
        // The proxy returns a new context for each creation and records every destroyed context
        // and each context made current. Any other call returns true if it returns boolean,
        // otherwise null.
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "eglCreateContext":
                    return new EGLContext()
                    {
                        @Override
                        public GL getGL()
                        {
                            return null;
                        }
                    };
                case "eglCreatePbufferSurface":
                    return new EGLSurface() {};
                case "eglDestroyContext":
                    destroyed.add((EGLContext) args[1]);
                    return true;
                case "eglMakeCurrent":
                    current.add((EGLContext) args[3]);
                    return true;
                default:
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        ContextFactory factory = new ContextFactory(2);
        EGLConfig config = new EGLConfig() {};
        EGLContext main = factory.createContext(egl, null, config);
        assertTrue(factory.createSharedContext());
        // The shared context is the first one made current.
        EGLContext loader = current.get(0);

        factory.destroyContext(egl, null, main);
        assertTrue(destroyed.contains(main));
        assertTrue(destroyed.contains(loader));
        // Destroying the main context also destroys the shared one, three destroy calls in all.
        assertEquals(3, destroyed.size());

        factory.createContext(egl, null, config);
        assertTrue(factory.createSharedContext());
        // After the main context is recreated, the shared context is a new one and is not among
        // those destroyed.
        assertFalse(destroyed.contains(current.get(1)));
        assertTrue(current.get(1) != loader);
    }

    @Test
    public void unzipSkipsEntriesThatLeaveTheDestination() throws Exception
    {
        File zip = mFolder.newFile("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // Each file's content is its own name, so the extracted bytes show which entry they
            // came from; followed literally, ../evil.txt would land in the temporary root.
            for (String name : new String[] {"ok.txt", "../evil.txt", "dir/", "dir/inner.txt", "lib/", "lib/arm64-v8a/", "lib/arm64-v8a/libTA.so"})
            {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/"))
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        File dest = new File(mFolder.getRoot(), "dest");
        UnzipUtil.unzip(zip.getPath(), dest.getPath());

        assertTrue(new File(dest, "ok.txt").isFile());
        assertArrayEquals("dir/inner.txt".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dest, "dir/inner.txt").toPath()));
        assertFalse(new File(mFolder.getRoot(), "evil.txt").exists());

        File libs = mFolder.newFolder("libs");
        // extractFile takes one entry and writes it under its bare file name, libTA.so, in the
        // target folder.
        UnzipUtil.extractFile(zip.getPath(), "lib/arm64-v8a/libTA.so", libs.getPath());
        assertArrayEquals("lib/arm64-v8a/libTA.so".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(libs, "libTA.so").toPath()));
    }
}
