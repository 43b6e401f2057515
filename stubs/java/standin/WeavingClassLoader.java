// Stand-in for Forge's transforming class loader: defines the mod's and the host's classes itself and weaves the mixins into them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Used as the JVM's system class loader, so the stand-in server, the mod and the tests all see
 * the woven classes. Every other class, this package included, comes from the parent.
 */
public final class WeavingClassLoader extends ClassLoader {
    private static final String[] WOVEN_PACKAGES = {
            "de.dradara.", "net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.hollingsworth."};
    private IMixinTransformer transformer;

    public WeavingClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isWoven(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    static boolean isWoven(String name) {
        for (String prefix : WOVEN_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readClass(String name) {
        try (InputStream in = WeavingClassLoader.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Mixin starts with the first woven class, after this loader has become the system class
     * loader, and reaches the DEFAULT phase before that class is defined.
     */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            Mixins.addConfiguration("ars_burst_guard.mixins.json");
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Mixin could not enter its DEFAULT phase", exception);
            }
            transformer = ((MixinHostService) MixinService.getService()).createTransformer();
        }
        return transformer;
    }
}
