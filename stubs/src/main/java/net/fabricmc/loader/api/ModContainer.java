// Stand-in for Fabric Loader's ModContainer, with its ModMetadata and Version: a mod's version.
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();

    interface ModMetadata {
        Version getVersion();
    }

    interface Version {
        String getFriendlyString();
    }
}
