/*
 * Extension subclass whose getExtensionName returns "removelog".
 */
package com.seltanex.plugin.removelog;

import com.seltanex.asm.method_hook.Extension;

public class SampleExtension extends Extension {
    @Override
    public String getExtensionName() {
        return "removelog";
    }
}
