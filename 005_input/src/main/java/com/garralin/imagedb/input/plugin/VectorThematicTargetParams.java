/*
 * Target dataset id plus scene type and sample scheme stamped on imported rows.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;

public class VectorThematicTargetParams  implements IImportParams {

    public String datasetId;

    //解译类型
    public String sceneType;

    //解译模型
    public String sampleScheme;

}
