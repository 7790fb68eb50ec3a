// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A TOML config: its values, with comments, ranges and validators, kept with night-config. */
public class ForgeConfigSpec {
    static {
        Config.setInsertionOrderPreserved(true);
    }

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = values;
        this.tableComments = tableComments;
    }

    /**
     * Host: reads the file, written first from the defaults and comments where missing. A value
     * that is missing, out of range or fails its validator takes its default, and the file is
     * corrected.
     */
    public void load(Path file) {
        try {
            boolean write = !Files.exists(file);
            CommentedConfig config = TomlFormat.newConfig();
            if (!write) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    config = new TomlParser().parse(reader);
                }
            }
            // Keys in the file that no value defines stay in it here, whereas Forge's correction
            // removes them.
            for (ConfigValue<?> value : values) {
                if (!value.validator.test(config.get(value.path))) {
                    config.set(value.path, value.defaultValue);
                    write = true;
                }
                config.setComment(value.path, value.comment);
                value.set(config.get(value.path));
            }
            tableComments.forEach(config::setComment);
            if (write) {
                Files.createDirectories(file.getParent());
                new TomlWriter().write(config, file.toFile(), WritingMode.REPLACE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private String comment;

        /** The comment of the next value or pushed table. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) {
                tableComments.put(List.copyOf(path), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        /** Valid: a value of the default's class. */
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment(), validator));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // Forge adds a range line to such a value's comment in the file; here the file gets
            // only the builder's comment.
            return add(new IntValue(path(name), defaultValue, takeComment(), min, max));
        }

        /** Valid: a list whose every element passes the element validator. */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return define(name, defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, tableComments);
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return full;
        }

        private String takeComment() {
            String taken = comment == null ? "" : comment;
            comment = null;
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private T value;
        private boolean loaded;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        /** Throws until the config file is loaded, as in Forge. */
        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        void set(Object raw) {
            value = (T) raw;
            loaded = true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment,
                o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        void set(Object raw) {
            super.set(((Number) raw).intValue());
        }
    }
}
