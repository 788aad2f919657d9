/*
 * Lists the file categories that UploadFileCheck can name in supportedFileTypes.
 */
package com.garralin.imagedb.api.action.check;

public enum UploadFileType {
	VectorFile,
	RasterFile,
	TileFile,
	ThreeModelFile,
	MediaFile,
	CustomFile
}
