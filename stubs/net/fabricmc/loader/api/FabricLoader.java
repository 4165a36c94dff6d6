// Stand-in for Fabric Loader's FabricLoader: which mods are loaded and where configs live. It is
// in Java, as Fabric Loader is, so that getInstance is a static interface method: Kotlin would
// reach a companion's members through a Companion class that Fabric Loader does not have. The
// stand-in server sets the instance before it starts the mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public interface FabricLoader {
    boolean isModLoaded(String id);

    Path getConfigDir();

    static FabricLoader getInstance() {
        return Simple.current;
    }

    final class Simple implements FabricLoader {
        public static FabricLoader current = new Simple(Set.of(), Path.of("config"));

        private final Set<String> mods;
        private final Path configDir;

        public Simple(Set<String> mods, Path configDir) {
            this.mods = mods;
            this.configDir = configDir;
        }

        @Override
        public boolean isModLoaded(String id) {
            return mods.contains(id);
        }

        @Override
        public Path getConfigDir() {
            return configDir;
        }
    }
}
