package com.garralin.webstore.input.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's descriptor of an import plug-in: the class that PluginManager
 * instantiates.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImpPluginDTO {
    private String className;
}
