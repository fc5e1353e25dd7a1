package com.lorradex.config;

/** The plugin's configuration object, as ClientApi.getConfig hands it across. */
public interface ConfigApi {
}
