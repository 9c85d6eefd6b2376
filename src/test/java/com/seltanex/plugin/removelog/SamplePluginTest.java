/*
 * Runs HookTransform with SamplePlugin over the compiled LogFixture, first as a directory input
 * and then as a jar input, each beside a file named note. A proxy supplies the build's inputs and
 * output location. check then loads the output on its own and confirms that note was copied, that
 * run(3) completes and that run(-1) still fails.
 */
package com.seltanex.plugin.removelog;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.seltanex.asm.method_hook.HookTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

public class SamplePluginTest {
    private static final String CLASS = "com/seltanex/plugin/removelog/LogFixture.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * LogFixture's bytes as compiled onto the test classpath.
     */
    private final byte[] fixture = getClass().getResourceAsStream("/" + CLASS).readAllBytes();

    /**
     * Needed only to declare the IOException that the field initializer can throw.
     */
    public SamplePluginTest() throws Exception {
    }

    @Test
    public void directoryInput() throws Exception {
        File in = tmp.newFolder();
        new File(in, CLASS).getParentFile().mkdirs();
        Files.write(new File(in, CLASS).toPath(), fixture);
        // An empty non-class file that must pass through unchanged.
        new File(in, "note").createNewFile();
        check(run(in, "getDirectoryInputs"));
    }

    @Test
    public void jarInput() throws Exception {
        File in = tmp.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(in))) {
            out.putNextEntry(new JarEntry(CLASS));
            out.write(fixture);
            out.putNextEntry(new JarEntry("note"));
        }
        check(run(in, "getJarInputs"));
    }

    // One proxy plays the invocation, its input and the output provider.
    private File run(File input, String inputs) throws Exception {
        File out = new File(tmp.newFolder(), "out");
        Object io = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                TransformInvocation.class, TransformInput.class, TransformOutputProvider.class,
                DirectoryInput.class, JarInput.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOutputProvider": return proxy;
                        case "getFile": return input;
                        case "getName": return "in";
                        case "getContentLocation": return out;
                        // The regex must match the whole name, such as getInputs or getJarInputs;
                        // the other input kind, content types and scopes get an empty set.
                        default: return method.getName().matches("getInputs|" + inputs)
                                ? Collections.singleton(proxy) : Collections.emptySet();
                    }
                });
        new HookTransform(new SamplePlugin()).transform((TransformInvocation) io);
        return out;
    }

    // Without android.jar a Log call left in throws.
    private void check(File output) throws Exception {
        // With a null parent, only the output is visible. toURI adds a trailing slash to the
        // output folder, so it is read as a directory, while the jar file is read as a jar.
        URLClassLoader loader = new URLClassLoader(new URL[] {output.toURI().toURL()}, null);
        assertNotNull(loader.getResource("note"));
        Method run = loader.loadClass("com.seltanex.plugin.removelog.LogFixture").getMethod("run", int.class);
        // 3 doubles to 6 and skips both if bodies, so this passes only if the Log.d and Log.i
        // calls are gone.
        assertEquals(6, run.invoke(null, 3));
        // -1 becomes -2 and reaches Log.e, which must still throw; invoke wraps the error.
        assertThrows(Exception.class, () -> run.invoke(null, -1));
    }
}
