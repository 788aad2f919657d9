/*
 * Stand-in for the native library of GDAL's Java bindings (libgdalalljni, loaded by
 * org.gdal.gdal.gdalJNI of org.gdal:gdal 3.6.0), which no registry serves. It implements only
 * the natives of gdalJNI, ogrJNI and osrJNI that the project and the raster stand-in reach, on
 * the GDAL C API, with the bindings' behaviour: a failed open or translate gives null (no
 * exception), an OGRErr other than OGRERR_NONE throws java.lang.RuntimeException, and a null
 * object or path argument throws java.lang.NullPointerException.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "cpl_multiproc.h"
#include "cpl_string.h"
#include "gdal.h"
#include "gdal_utils.h"
#include "ogr_api.h"
#include "ogr_srs_api.h"

#define PTR(j) ((void *)(intptr_t)(j))
#define JPTR(p) ((jlong)(intptr_t)(p))

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static int null_arg(JNIEnv *env, const void *p)
{
    if (p == NULL)
        throw_new(env, "java/lang/NullPointerException", "Received a NULL pointer.");
    return p == NULL;
}

static jstring str_out(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static const char *ogr_err_msg(OGRErr err)
{
    static const char *const msgs[] = {
        "OGR Error: None", "OGR Error: Not enough data to deserialize",
        "OGR Error: Not enough memory", "OGR Error: Unsupported geometry type",
        "OGR Error: Unsupported operation", "OGR Error: Corrupt data", "OGR Error: General Error",
        "OGR Error: Unsupported SRS", "OGR Error: Invalid handle", "OGR Error: Non existing feature"};
    return err >= 0 && err < (OGRErr)(sizeof(msgs) / sizeof(msgs[0])) ? msgs[err] : "OGR Error: Unknown";
}

static jint ogr_err(JNIEnv *env, OGRErr err)
{
    if (err != OGRERR_NONE)
        throw_new(env, "java/lang/RuntimeException", ogr_err_msg(err));
    return (jint)err;
}

/* java.util.Vector of String -> string list (caller frees with CSLDestroy); NULL with an
 * exception pending when an element is not a String. */
static char **vector_to_csl(JNIEnv *env, jobject vector)
{
    char **csl = NULL;
    if (vector == NULL)
        return NULL;
    jclass vc = (*env)->FindClass(env, "java/util/Vector");
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID size = (*env)->GetMethodID(env, vc, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, vc, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, vector, size);
    for (jint i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, vector, get, i);
        if (o == NULL || !(*env)->IsInstanceOf(env, o, sc)) {
            CSLDestroy(csl);
            throw_new(env, "java/lang/IllegalArgumentException", "an element in the vector is not a string");
            return NULL;
        }
        const char *s = (*env)->GetStringUTFChars(env, (jstring)o, NULL);
        csl = CSLAddString(csl, s);
        (*env)->ReleaseStringUTFChars(env, (jstring)o, s);
        (*env)->DeleteLocalRef(env, o);
    }
    return csl;
}

/* ---------------------------------------------------------------- gdalJNI */

JNIEXPORT jint JNICALL
Java_org_gdal_gdal_gdalJNI_HasThreadSupport(JNIEnv *env, jclass cls)
{
    return strcmp(CPLGetThreadingModel(), "stub") != 0;
}

JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_AllRegister(JNIEnv *env, jclass cls)
{
    GDALAllRegister();
}

JNIEXPORT jobject JNICALL
Java_org_gdal_gdal_gdalJNI_ParseCommandLine(JNIEnv *env, jclass cls, jstring line)
{
    if (null_arg(env, line))
        return NULL;
    const char *s = (*env)->GetStringUTFChars(env, line, NULL);
    char **csl = CSLParseCommandLine(s);
    (*env)->ReleaseStringUTFChars(env, line, s);
    jclass vc = (*env)->FindClass(env, "java/util/Vector");
    jmethodID add = (*env)->GetMethodID(env, vc, "add", "(Ljava/lang/Object;)Z");
    jobject vector = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
    for (char **p = csl; p != NULL && *p != NULL; p++) {
        jstring item = (*env)->NewStringUTF(env, *p);
        (*env)->CallBooleanMethod(env, vector, add, item);
        (*env)->DeleteLocalRef(env, item);
    }
    CSLDestroy(csl);
    return vector;
}

JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_Open_1_1SWIG_10(JNIEnv *env, jclass cls, jstring path, jint access)
{
    if (null_arg(env, path))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    GDALDatasetH ds = GDALOpen(s, (GDALAccess)access);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return JPTR(ds);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1SWIGUpcast(JNIEnv *env, jclass cls, jlong ds)
{
    return ds; /* a dataset handle is also its major-object handle */
}

JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_delete_1Dataset(JNIEnv *env, jclass cls, jlong ds)
{
    if (GDALDereferenceDataset(PTR(ds)) <= 0)
        GDALClose(PTR(ds));
}

JNIEXPORT jint JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1RasterXSize_1get(JNIEnv *env, jclass cls, jlong ds, jobject jds)
{
    return GDALGetRasterXSize(PTR(ds));
}

JNIEXPORT jint JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1RasterYSize_1get(JNIEnv *env, jclass cls, jlong ds, jobject jds)
{
    return GDALGetRasterYSize(PTR(ds));
}

JNIEXPORT jint JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1RasterCount_1get(JNIEnv *env, jclass cls, jlong ds, jobject jds)
{
    return GDALGetRasterCount(PTR(ds));
}

JNIEXPORT jstring JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1GetProjectionRef(JNIEnv *env, jclass cls, jlong ds, jobject jds)
{
    return str_out(env, GDALGetProjectionRef(PTR(ds)));
}

/* Without a geotransform the array gets the identity (0, 1, 0, 0, 0, 1), as in the bindings. */
JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_Dataset_1GetGeoTransform(JNIEnv *env, jclass cls, jlong ds, jobject jds,
    jdoubleArray out)
{
    double gt[6];
    if (out == NULL || (*env)->GetArrayLength(env, out) < 6) {
        throw_new(env, "java/lang/IllegalArgumentException", "array of size 6 expected");
        return;
    }
    if (GDALGetGeoTransform(PTR(ds), gt) != CE_None) {
        gt[0] = gt[2] = gt[3] = gt[4] = 0;
        gt[1] = gt[5] = 1;
    }
    (*env)->SetDoubleArrayRegion(env, out, 0, 6, gt);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_new_1TranslateOptions(JNIEnv *env, jclass cls, jobject options)
{
    char **argv = vector_to_csl(env, options);
    if ((*env)->ExceptionCheck(env))
        return 0;
    GDALTranslateOptions *opts = GDALTranslateOptionsNew(argv, NULL);
    CSLDestroy(argv);
    return JPTR(opts);
}

JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_delete_1TranslateOptions(JNIEnv *env, jclass cls, jlong opts)
{
    GDALTranslateOptionsFree(PTR(opts));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_Translate_1_1SWIG_12(JNIEnv *env, jclass cls, jstring dest, jlong ds, jobject jds,
    jlong opts, jobject jopts)
{
    if (null_arg(env, dest) || null_arg(env, PTR(ds)))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, dest, NULL);
    GDALDatasetH out = GDALTranslate(s, PTR(ds), PTR(opts), NULL);
    (*env)->ReleaseStringUTFChars(env, dest, s);
    return JPTR(out);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_new_1WarpOptions(JNIEnv *env, jclass cls, jobject options)
{
    char **argv = vector_to_csl(env, options);
    if ((*env)->ExceptionCheck(env))
        return 0;
    GDALWarpAppOptions *opts = GDALWarpAppOptionsNew(argv, NULL);
    CSLDestroy(argv);
    return JPTR(opts);
}

JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_delete_1WarpOptions(JNIEnv *env, jclass cls, jlong opts)
{
    GDALWarpAppOptionsFree(PTR(opts));
}

/* gdal.Warp(String, Dataset[], WarpOptions): the sources' handles are read from their swigCPtr. */
JNIEXPORT jlong JNICALL
Java_org_gdal_gdal_gdalJNI_Warp_1_1SWIG_15(JNIEnv *env, jclass cls, jstring dest, jobjectArray srcs,
    jlong opts, jobject jopts)
{
    if (null_arg(env, dest) || null_arg(env, srcs))
        return 0;
    jsize n = (*env)->GetArrayLength(env, srcs);
    GDALDatasetH *handles = (GDALDatasetH *)CPLCalloc(n > 0 ? n : 1, sizeof(GDALDatasetH));
    for (jsize i = 0; i < n; i++) {
        jobject ds = (*env)->GetObjectArrayElement(env, srcs, i);
        if (null_arg(env, ds)) {
            CPLFree(handles);
            return 0;
        }
        jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ds), "swigCPtr", "J");
        if (fid == NULL) {
            CPLFree(handles);
            return 0;
        }
        handles[i] = PTR((*env)->GetLongField(env, ds, fid));
        (*env)->DeleteLocalRef(env, ds);
    }
    const char *s = (*env)->GetStringUTFChars(env, dest, NULL);
    GDALDatasetH out = GDALWarp(s, NULL, n, handles, PTR(opts), NULL);
    (*env)->ReleaseStringUTFChars(env, dest, s);
    CPLFree(handles);
    return JPTR(out);
}

JNIEXPORT void JNICALL
Java_org_gdal_gdal_gdalJNI_SetConfigOption(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    if (null_arg(env, key))
        return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    CPLSetConfigOption(k, v);
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (v != NULL)
        (*env)->ReleaseStringUTFChars(env, value, v);
}

/* ---------------------------------------------------------------- ogrJNI */

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_CreateGeometryFromWkt_1_1SWIG_11(JNIEnv *env, jclass cls, jstring wkt)
{
    OGRGeometryH geom = NULL;
    if (null_arg(env, wkt))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, wkt, NULL);
    char *p = (char *)s;
    OGRErr err = OGR_G_CreateFromWkt(&p, NULL, &geom);
    (*env)->ReleaseStringUTFChars(env, wkt, s);
    if (err != OGRERR_NONE) {
        CPLError(CE_Failure, err, "%s", ogr_err_msg(err));
        return 0;
    }
    return JPTR(geom);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_delete_1Geometry(JNIEnv *env, jclass cls, jlong geom)
{
    OGR_G_DestroyGeometry(PTR(geom));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Geometry_1Clone(JNIEnv *env, jclass cls, jlong geom, jobject jgeom)
{
    return JPTR(OGR_G_Clone(PTR(geom)));
}

JNIEXPORT jdouble JNICALL
Java_org_gdal_ogr_ogrJNI_Geometry_1Area(JNIEnv *env, jclass cls, jlong geom, jobject jgeom)
{
    return OGR_G_Area(PTR(geom));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Geometry_1Transform_1_1SWIG_10(JNIEnv *env, jclass cls, jlong geom, jobject jgeom,
    jlong ct, jobject jct)
{
    if (null_arg(env, PTR(ct)))
        return 0;
    return ogr_err(env, OGR_G_Transform(PTR(geom), PTR(ct)));
}

/* ---------------------------------------------------------------- osrJNI */

JNIEXPORT jlong JNICALL
Java_org_gdal_osr_osrJNI_new_1SpatialReference_1_1SWIG_10(JNIEnv *env, jclass cls, jstring wkt)
{
    const char *s = wkt == NULL ? NULL : (*env)->GetStringUTFChars(env, wkt, NULL);
    OGRSpatialReferenceH srs = OSRNewSpatialReference(s);
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, wkt, s);
    return JPTR(srs);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_osr_osrJNI_new_1SpatialReference_1_1SWIG_11(JNIEnv *env, jclass cls)
{
    return JPTR(OSRNewSpatialReference(""));
}

JNIEXPORT void JNICALL
Java_org_gdal_osr_osrJNI_delete_1SpatialReference(JNIEnv *env, jclass cls, jlong srs)
{
    OSRRelease(PTR(srs));
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1SetProjCS_1_1SWIG_10(JNIEnv *env, jclass cls, jlong srs,
    jobject jsrs, jstring name)
{
    if (null_arg(env, name))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    OGRErr err = OSRSetProjCS(PTR(srs), s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return ogr_err(env, err);
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1SetACEA(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jdouble stdp1, jdouble stdp2, jdouble clat, jdouble clong, jdouble fe, jdouble fn)
{
    return ogr_err(env, OSRSetACEA(PTR(srs), stdp1, stdp2, clat, clong, fe, fn));
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1ImportFromEPSG(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jint code)
{
    return ogr_err(env, OSRImportFromEPSG(PTR(srs), code));
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1CopyGeogCSFrom(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jlong other, jobject jother)
{
    if (null_arg(env, PTR(other)))
        return 0;
    return ogr_err(env, OSRCopyGeogCSFrom(PTR(srs), PTR(other)));
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1SetLinearUnits(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jstring name, jdouble toMeters)
{
    if (null_arg(env, name))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    OGRErr err = OSRSetLinearUnits(PTR(srs), s, toMeters);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return ogr_err(env, err);
}

JNIEXPORT jint JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1AutoIdentifyEPSG(JNIEnv *env, jclass cls, jlong srs, jobject jsrs)
{
    return ogr_err(env, OSRAutoIdentifyEPSG(PTR(srs)));
}

JNIEXPORT jstring JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1GetAuthorityCode(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jstring key)
{
    const char *s = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    jstring code = str_out(env, OSRGetAuthorityCode(PTR(srs), s));
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, key, s);
    return code;
}

JNIEXPORT jstring JNICALL
Java_org_gdal_osr_osrJNI_SpatialReference_1GetAuthorityName(JNIEnv *env, jclass cls, jlong srs, jobject jsrs,
    jstring key)
{
    const char *s = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    jstring name = str_out(env, OSRGetAuthorityName(PTR(srs), s));
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, key, s);
    return name;
}

JNIEXPORT jlong JNICALL
Java_org_gdal_osr_osrJNI_new_1CoordinateTransformation_1_1SWIG_10(JNIEnv *env, jclass cls, jlong src,
    jobject jsrc, jlong dst, jobject jdst)
{
    return JPTR(OCTNewCoordinateTransformation(PTR(src), PTR(dst)));
}

JNIEXPORT void JNICALL
Java_org_gdal_osr_osrJNI_delete_1CoordinateTransformation(JNIEnv *env, jclass cls, jlong ct)
{
    OCTDestroyCoordinateTransformation(PTR(ct));
}
