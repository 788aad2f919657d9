package com.garralin.webstore.input.plugin.params;

/**
 * Stand-in for the platform's marker of plug-in parameter beans (parsed from the JSON strings
 * handed to {@code initialize}).
 */
public interface IImportParams {
}
