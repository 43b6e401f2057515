// Stand-in for Forge's ForgeConfigSpec: typed values under dotted paths, set from a parsed TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

public final class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Sets every value from the file. A missing key takes its default; a value of the wrong type
     * or out of its range is set back to its default with a warning.
     */
    public void load(UnmodifiableConfig file) {
        for (ConfigValue<?> value : values) {
            value.load(file);
        }
    }

    public static final class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            sections.remove(sections.size() - 1);
            return this;
        }

        /** The stand-in never writes the file, so comments are not kept. */
        public Builder comment(String... lines) {
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private String path(String key) {
            sections.add(key);
            String path = String.join(".", sections);
            sections.remove(sections.size() - 1);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        /** Returns the file's value as T, or null when it is of the wrong type or out of range. */
        private final Function<Object, T> reader;
        private T value;

        private ConfigValue(String path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        /**
         * Before any load this gives the default value, unlike Forge, whose ConfigValue.get()
         * throws while its config is not loaded yet.
         */
        public T get() {
            return value;
        }

        private void load(UnmodifiableConfig file) {
            Object raw = file.get(path);
            T read = raw == null ? null : reader.apply(raw);
            if (raw != null && read == null) {
                LOGGER.warn("Config value {} = {} is of the wrong type or out of range; using its default {}.",
                        path, raw, defaultValue);
            }
            // The file is only read and never written back, whereas Forge corrects missing or
            // invalid entries in the config file and saves it.
            value = read == null ? defaultValue : read;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        private BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean bool ? bool : null);
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private EnumValue(String path, E defaultValue) {
            super(path, defaultValue, raw -> {
                for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) {
                        return constant;
                    }
                }
                return null;
            });
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max ? number.doubleValue() : null);
        }
    }
}
