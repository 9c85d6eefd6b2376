/*
 * Android build transform that passes each compiled class of the full project through its
 * BasePlugin and writes the result to locations the output provider gives. Directory inputs are
 * walked file by file into the same relative layout, and jar inputs are copied entry by entry into
 * a new jar. Only names ending in .class go through the plugin; other files and entries are copied
 * unchanged, so resources survive.
 */
package com.seltanex.asm.method_hook;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class HookTransform extends Transform {
    /**
     * Supplies the transform name and the per-class rewriting.
     */
    private final BasePlugin<?> plugin;

    public HookTransform(BasePlugin<?> plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return plugin.getName();
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Without incremental support, each run receives every input and must produce the full
        // output again.
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        // Clearing first keeps files from an earlier run from lingering beside the rewritten
        // output.
        invocation.getOutputProvider().deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                Path from = dir.getFile().toPath();
                Path to = invocation.getOutputProvider().getContentLocation(dir.getName(),
                        dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY).toPath();
                // Casting the stream's iterator method to Iterable allows a plain loop, so the
                // IOException from reading or writing propagates, which a lambda body could not
                // throw.
                for (Path file : (Iterable<Path>) Files.walk(from).filter(Files::isRegularFile)::iterator) {
                    byte[] bytes = Files.readAllBytes(file);
                    if (file.toString().endsWith(".class")) {
                        bytes = plugin.transform(bytes, dir.getFile());
                    }
                    // Keeps the relative layout: with from at /in and file at /in/com/a/B.class,
                    // target is to/com/a/B.class.
                    Path target = to.resolve(from.relativize(file));
                    // Package folders may not exist yet under the output root.
                    Files.createDirectories(target.getParent());
                    Files.write(target, bytes);
                }
            }
            for (JarInput jar : input.getJarInputs()) {
                File to = invocation.getOutputProvider().getContentLocation(jar.getName(),
                        jar.getContentTypes(), jar.getScopes(), Format.JAR);
                // FileOutputStream does not create missing parent folders.
                to.getParentFile().mkdirs();
                try (JarFile in = new JarFile(jar.getFile());
                        JarOutputStream out = new JarOutputStream(new FileOutputStream(to))) {
                    for (JarEntry entry : Collections.list(in.entries())) {
                        byte[] bytes = in.getInputStream(entry).readAllBytes();
                        if (entry.getName().endsWith(".class")) {
                            bytes = plugin.transformJar(bytes, jar.getFile(), entry);
                        }
                        // A fresh entry carries only the name, so the size and checksum of the
                        // input entry are not applied to bytes whose length the plugin may have
                        // changed.
                        out.putNextEntry(new JarEntry(entry.getName()));
                        out.write(bytes);
                    }
                }
            }
        }
    }
}
