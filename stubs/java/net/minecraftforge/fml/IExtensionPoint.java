// Stand-in for Forge's IExtensionPoint: what a mod hands to the loader, here only its display test.
package net.minecraftforge.fml;

import java.util.function.Supplier;

public interface IExtensionPoint<T> {
    record DisplayTest(boolean ignoreServerVersion) implements IExtensionPoint<DisplayTest> {
        public static final Supplier<DisplayTest> IGNORE_SERVER_VERSION = () -> new DisplayTest(true);
    }
}
