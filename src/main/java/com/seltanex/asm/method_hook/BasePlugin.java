/*
 * Base for Gradle plugins that rewrite class bytes. apply registers the extension the subclass
 * builds, then registers a HookTransform that calls back into this plugin's transform or
 * transformJar for each compiled class file.
 */
package com.seltanex.asm.method_hook;

import com.android.build.gradle.AppExtension;

import java.io.File;
import java.util.jar.JarEntry;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.logging.Logging;

public abstract class BasePlugin<E extends Extension> implements Plugin<Project> {

    public interface Logger {
        void log(String message);
    }

    @Override
    public void apply(Project project) {
        E extension = initExtension();
        project.getExtensions().add(extension.getExtensionName(), extension);
        // getByType throws unless an Android application extension already exists, so the Android
        // application plugin must be applied before this one.
        project.getExtensions().getByType(AppExtension.class).registerTransform(new HookTransform(this));
    }

    public abstract E initExtension();

    public abstract byte[] transform(byte[] classBytes, File classInputDir);

    public abstract byte[] transformJar(byte[] classBytes, File classInputDir, JarEntry jarEntry);

    public abstract String getName();

    public Logger getLogger() {
        // Routes messages to Gradle's lifecycle level, which appears in default build output.
        return Logging.getLogger(getClass())::lifecycle;
    }
}
