// Stand-in for Forge's event bus: static @SubscribeEvent methods by their parameter type, and listeners added as lambdas.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {
    private final List<Method> handlers = new ArrayList<>();
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    public void register(Class<?> target) {
        for (Method method : target.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                handlers.add(method);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    public void post(Object event) {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        for (Consumer<Object> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException mismatch) {
                // A lambda's event type is erased: a listener for another type fails its own cast,
                // whose frame is hidden, so the exception seems thrown right here.
                if (!mismatch.getStackTrace()[0].getClassName().equals(EventBus.class.getName())) {
                    throw mismatch;
                }
            }
        }
    }
}
