/*
 * Subclasses give the name under which BasePlugin registers the extension with Gradle.
 */
package com.seltanex.asm.method_hook;

public abstract class Extension {
    public abstract String getExtensionName();
}
