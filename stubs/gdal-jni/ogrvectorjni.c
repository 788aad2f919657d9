/*
 * Stand-in for the vector part of the native library of GDAL's Java bindings (org.gdal.ogr.ogrJNI
 * of org.gdal:gdal 3.6.0: drivers, data sources, layers, features, field definitions), which no
 * registry serves. It implements only the natives that the shapefile workspace of the stubs
 * (com.garralin.adf.gis.geodb.ogr) reaches, on the OGR C API, with the bindings' behaviour: a failed
 * open gives null (no exception), an OGRErr other than OGRERR_NONE throws
 * java.lang.RuntimeException ("OGR Error: ..."), and a null object argument throws
 * java.lang.NullPointerException. Text (paths, names, values, filters) crosses as real UTF-8, so
 * that characters outside the BMP and invalid bytes in a file survive. The geometry and spatial
 * reference natives used by the raster side (CreateGeometryFromWkt, delete_Geometry, osrJNI) are
 * in gdaljni.c.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "cpl_conv.h"
#include "cpl_error.h"
#include "cpl_string.h"
#include "gdal.h"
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

/* A Java string as a NUL-terminated UTF-8 copy (String.getBytes("UTF-8")), freed with CPLFree;
 * NULL for a null string, or with an exception pending. */
static char *utf8_in(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    if (bytes == NULL || (*env)->ExceptionCheck(env))
        return NULL;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = (char *)CPLMalloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
    out[n] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

/* A UTF-8 C string as a Java string (new String(bytes, "UTF-8"): invalid bytes become U+FFFD);
 * null for NULL. */
static jstring utf8_out(JNIEnv *env, const char *s)
{
    if (s == NULL)
        return NULL;
    jsize n = (jsize)strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    if (bytes == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (jstring)(*env)->NewObject(env, sc, init, bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, bytes);
    return out;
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
    if ((*env)->ExceptionCheck(env))
        return NULL;
    for (jint i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, vector, get, i);
        if ((*env)->ExceptionCheck(env)) {
            CSLDestroy(csl);
            return NULL;
        }
        if (o == NULL || !(*env)->IsInstanceOf(env, o, sc)) {
            CSLDestroy(csl);
            throw_new(env, "java/lang/IllegalArgumentException", "an element in the vector is not a string");
            return NULL;
        }
        char *s = utf8_in(env, (jstring)o);
        if (s == NULL) {
            CSLDestroy(csl);
            return NULL;
        }
        csl = CSLAddString(csl, s);
        CPLFree(s);
        (*env)->DeleteLocalRef(env, o);
    }
    return csl;
}

/* ---------------------------------------------------------------- drivers */

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_RegisterAll(JNIEnv *env, jclass cls)
{
    OGRRegisterAll();
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_GetDriverByName(JNIEnv *env, jclass cls, jstring name)
{
    if (null_arg(env, name))
        return 0;
    char *s = utf8_in(env, name);
    if (s == NULL)
        return 0;
    OGRSFDriverH drv = OGRGetDriverByName(s);
    CPLFree(s);
    return JPTR(drv);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Driver_1SWIGUpcast(JNIEnv *env, jclass cls, jlong drv)
{
    return drv; /* a driver handle is also its major-object handle */
}

/* As the bindings: an open that reports a failure gives null even when a data source came back. */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Driver_1Open_1_1SWIG_10(JNIEnv *env, jclass cls, jlong drv, jobject jdrv,
    jstring path, jint update)
{
    if (null_arg(env, path))
        return 0;
    char *s = utf8_in(env, path);
    if (s == NULL)
        return 0;
    CPLErrorReset();
    OGRDataSourceH ds = OGR_Dr_Open(PTR(drv), s, update);
    CPLFree(s);
    if (ds != NULL && CPLGetLastErrorType() == CE_Failure) {
        OGRReleaseDataSource(ds);
        ds = NULL;
    }
    return JPTR(ds);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Driver_1CreateDataSource_1_1SWIG_11(JNIEnv *env, jclass cls, jlong drv, jobject jdrv,
    jstring path)
{
    if (null_arg(env, path))
        return 0;
    char *s = utf8_in(env, path);
    if (s == NULL)
        return 0;
    OGRDataSourceH ds = OGR_Dr_CreateDataSource(PTR(drv), s, NULL);
    CPLFree(s);
    return JPTR(ds);
}

/* ---------------------------------------------------------------- data sources */

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1SWIGUpcast(JNIEnv *env, jclass cls, jlong ds)
{
    return ds; /* a data source handle is also its major-object handle */
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_delete_1DataSource(JNIEnv *env, jclass cls, jlong ds)
{
    OGRReleaseDataSource(PTR(ds));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1GetLayerCount(JNIEnv *env, jclass cls, jlong ds, jobject jds)
{
    return OGR_DS_GetLayerCount(PTR(ds));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1GetLayerByIndex(JNIEnv *env, jclass cls, jlong ds, jobject jds, jint index)
{
    return JPTR(OGR_DS_GetLayer(PTR(ds), index));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1CreateLayer_1_1SWIG_10(JNIEnv *env, jclass cls, jlong ds, jobject jds,
    jstring name, jlong srs, jobject jsrs, jint geomType, jobject options)
{
    if (null_arg(env, name))
        return 0;
    char **opts = vector_to_csl(env, options);
    if ((*env)->ExceptionCheck(env))
        return 0;
    char *s = utf8_in(env, name);
    if (s == NULL) {
        CSLDestroy(opts);
        return 0;
    }
    OGRLayerH layer = OGR_DS_CreateLayer(PTR(ds), s, PTR(srs), (OGRwkbGeometryType)geomType, opts);
    CPLFree(s);
    CSLDestroy(opts);
    return JPTR(layer);
}

/* OGR SQL (the data source's default dialect); the result layer, or null. */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1ExecuteSQL_1_1SWIG_12(JNIEnv *env, jclass cls, jlong ds, jobject jds,
    jstring sql)
{
    if (null_arg(env, sql))
        return 0;
    char *s = utf8_in(env, sql);
    if (s == NULL)
        return 0;
    OGRLayerH layer = OGR_DS_ExecuteSQL(PTR(ds), s, NULL, "");
    CPLFree(s);
    return JPTR(layer);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_DataSource_1ReleaseResultSet(JNIEnv *env, jclass cls, jlong ds, jobject jds,
    jlong layer, jobject jlayer)
{
    OGR_DS_ReleaseResultSet(PTR(ds), PTR(layer));
}

/* ---------------------------------------------------------------- layers */

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1SWIGUpcast(JNIEnv *env, jclass cls, jlong layer)
{
    return layer; /* a layer handle is also its major-object handle */
}

JNIEXPORT jstring JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetName(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    return utf8_out(env, OGR_L_GetName(PTR(layer)));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetGeomType(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    return (jint)OGR_L_GetGeomType(PTR(layer));
}

/* The layer's own definition (not owned by the Java object). */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetLayerDefn(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    return JPTR(OGR_L_GetLayerDefn(PTR(layer)));
}

/* A new reference (the Java object owns it and releases it with delete_SpatialReference). */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetSpatialRef(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    OGRSpatialReferenceH srs = OGR_L_GetSpatialRef(PTR(layer));
    if (srs != NULL)
        OSRReference(srs);
    return JPTR(srs);
}

/* Fills out with minx, maxx, miny, maxy (the order of OGREnvelope). */
JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetExtent(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jdoubleArray out, jint force)
{
    OGREnvelope e;
    if (out == NULL || (*env)->GetArrayLength(env, out) < 4) {
        throw_new(env, "java/lang/IllegalArgumentException", "array of size 4 expected");
        return 0;
    }
    memset(&e, 0, sizeof(e));
    OGRErr err = OGR_L_GetExtent(PTR(layer), &e, force);
    double v[4] = {e.MinX, e.MaxX, e.MinY, e.MaxY};
    (*env)->SetDoubleArrayRegion(env, out, 0, 4, v);
    return ogr_err(env, err);
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetFeatureCount_1_1SWIG_10(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jint force)
{
    return (jlong)OGR_L_GetFeatureCount(PTR(layer), force);
}

/* A null filter clears the attribute filter. */
JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1SetAttributeFilter(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jstring filter)
{
    char *s = utf8_in(env, filter);
    if (s == NULL && (*env)->ExceptionCheck(env))
        return 0;
    OGRErr err = OGR_L_SetAttributeFilter(PTR(layer), s);
    CPLFree(s);
    return ogr_err(env, err);
}

/* A null geometry clears the spatial filter. */
JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1SetSpatialFilter_1_1SWIG_10(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jlong geom, jobject jgeom)
{
    OGR_L_SetSpatialFilter(PTR(layer), PTR(geom));
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1ResetReading(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    OGR_L_ResetReading(PTR(layer));
}

/* A new feature owned by the Java object, or null at the end. */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetNextFeature(JNIEnv *env, jclass cls, jlong layer, jobject jlayer)
{
    return JPTR(OGR_L_GetNextFeature(PTR(layer)));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1GetFeature(JNIEnv *env, jclass cls, jlong layer, jobject jlayer, jlong fid)
{
    return JPTR(OGR_L_GetFeature(PTR(layer), (GIntBig)fid));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1CreateFeature(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jlong feature, jobject jfeature)
{
    if (null_arg(env, PTR(feature)))
        return 0;
    return ogr_err(env, OGR_L_CreateFeature(PTR(layer), PTR(feature)));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1SetFeature(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jlong feature, jobject jfeature)
{
    if (null_arg(env, PTR(feature)))
        return 0;
    return ogr_err(env, OGR_L_SetFeature(PTR(layer), PTR(feature)));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1DeleteFeature(JNIEnv *env, jclass cls, jlong layer, jobject jlayer, jlong fid)
{
    return ogr_err(env, OGR_L_DeleteFeature(PTR(layer), (GIntBig)fid));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Layer_1CreateField_1_1SWIG_10(JNIEnv *env, jclass cls, jlong layer, jobject jlayer,
    jlong field, jobject jfield, jint approxOK)
{
    if (null_arg(env, PTR(field)))
        return 0;
    return ogr_err(env, OGR_L_CreateField(PTR(layer), PTR(field), approxOK));
}

/* ---------------------------------------------------------------- feature definitions */

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_delete_1FeatureDefn(JNIEnv *env, jclass cls, jlong defn)
{
    OGR_FD_Release(PTR(defn));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_FeatureDefn_1GetFieldCount(JNIEnv *env, jclass cls, jlong defn, jobject jdefn)
{
    return OGR_FD_GetFieldCount(PTR(defn));
}

/* The definition's own field (not owned by the Java object); null for an index out of range. */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_FeatureDefn_1GetFieldDefn(JNIEnv *env, jclass cls, jlong defn, jobject jdefn, jint i)
{
    return JPTR(OGR_FD_GetFieldDefn(PTR(defn), i));
}

/* ---------------------------------------------------------------- field definitions */

/* A null name is "unnamed"; an unknown type gives null (with a CPLError). */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_new_1FieldDefn_1_1SWIG_10(JNIEnv *env, jclass cls, jstring name, jint type)
{
    if (type < 0 || type > OFTMaxType) {
        CPLError(CE_Failure, CPLE_IllegalArg, "Illegal field type value");
        return 0;
    }
    char *s = utf8_in(env, name);
    if (s == NULL && (*env)->ExceptionCheck(env))
        return 0;
    OGRFieldDefnH fd = OGR_Fld_Create(s != NULL ? s : "unnamed", (OGRFieldType)type);
    CPLFree(s);
    return JPTR(fd);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_delete_1FieldDefn(JNIEnv *env, jclass cls, jlong fd)
{
    OGR_Fld_Destroy(PTR(fd));
}

JNIEXPORT jstring JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetName(JNIEnv *env, jclass cls, jlong fd, jobject jfd)
{
    return utf8_out(env, OGR_Fld_GetNameRef(PTR(fd)));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetFieldType(JNIEnv *env, jclass cls, jlong fd, jobject jfd)
{
    return (jint)OGR_Fld_GetType(PTR(fd));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetWidth(JNIEnv *env, jclass cls, jlong fd, jobject jfd)
{
    return OGR_Fld_GetWidth(PTR(fd));
}

JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetPrecision(JNIEnv *env, jclass cls, jlong fd, jobject jfd)
{
    return OGR_Fld_GetPrecision(PTR(fd));
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1SetWidth(JNIEnv *env, jclass cls, jlong fd, jobject jfd, jint width)
{
    OGR_Fld_SetWidth(PTR(fd), width);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_FieldDefn_1SetPrecision(JNIEnv *env, jclass cls, jlong fd, jobject jfd, jint precision)
{
    OGR_Fld_SetPrecision(PTR(fd), precision);
}

/* ---------------------------------------------------------------- features */

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_new_1Feature(JNIEnv *env, jclass cls, jlong defn, jobject jdefn)
{
    if (null_arg(env, PTR(defn)))
        return 0;
    return JPTR(OGR_F_Create(PTR(defn)));
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_delete_1Feature(JNIEnv *env, jclass cls, jlong feature)
{
    OGR_F_Destroy(PTR(feature));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1GetFID(JNIEnv *env, jclass cls, jlong feature, jobject jfeature)
{
    return (jlong)OGR_F_GetFID(PTR(feature));
}

/* The bindings' index check: an index out of range reports a CPLError and gives null / 0. */
static int bad_index(OGRFeatureH f, int i)
{
    if (i < 0 || i >= OGR_F_GetFieldCount(f)) {
        CPLError(CE_Failure, CPLE_IllegalArg, "Invalid index : %d", i);
        return 1;
    }
    return 0;
}

JNIEXPORT jstring JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1GetFieldAsString_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature,
    jobject jfeature, jint i)
{
    if (bad_index(PTR(feature), i))
        return NULL;
    return utf8_out(env, OGR_F_GetFieldAsString(PTR(feature), i));
}

JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1GetFieldAsInteger64_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature,
    jobject jfeature, jint i)
{
    if (bad_index(PTR(feature), i))
        return 0;
    return (jlong)OGR_F_GetFieldAsInteger64(PTR(feature), i);
}

JNIEXPORT jdouble JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1GetFieldAsDouble_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature,
    jobject jfeature, jint i)
{
    if (bad_index(PTR(feature), i))
        return 0;
    return OGR_F_GetFieldAsDouble(PTR(feature), i);
}

JNIEXPORT jboolean JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1IsFieldSetAndNotNull_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature,
    jobject jfeature, jint i)
{
    if (bad_index(PTR(feature), i))
        return JNI_FALSE;
    return OGR_F_IsFieldSetAndNotNull(PTR(feature), i) ? JNI_TRUE : JNI_FALSE;
}

/* Text into field i, converted by OGR to the field's type; null sets the field to null. */
JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1SetField_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature, jobject jfeature,
    jint i, jstring value)
{
    if (bad_index(PTR(feature), i))
        return;
    if (value == NULL) {
        OGR_F_SetFieldNull(PTR(feature), i);
        return;
    }
    char *s = utf8_in(env, value);
    if (s == NULL)
        return;
    OGR_F_SetFieldString(PTR(feature), i, s);
    CPLFree(s);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1SetField_1_1SWIG_14(JNIEnv *env, jclass cls, jlong feature, jobject jfeature,
    jint i, jdouble value)
{
    if (bad_index(PTR(feature), i))
        return;
    OGR_F_SetFieldDouble(PTR(feature), i, value);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1SetFieldInteger64(JNIEnv *env, jclass cls, jlong feature, jobject jfeature,
    jint i, jlong value)
{
    if (bad_index(PTR(feature), i))
        return;
    OGR_F_SetFieldInteger64(PTR(feature), i, (GIntBig)value);
}

JNIEXPORT void JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1SetFieldNull_1_1SWIG_10(JNIEnv *env, jclass cls, jlong feature, jobject jfeature,
    jint i)
{
    if (bad_index(PTR(feature), i))
        return;
    OGR_F_SetFieldNull(PTR(feature), i);
}

/* Copies the geometry into the feature (null removes it). */
JNIEXPORT jint JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1SetGeometry(JNIEnv *env, jclass cls, jlong feature, jobject jfeature,
    jlong geom, jobject jgeom)
{
    return ogr_err(env, OGR_F_SetGeometry(PTR(feature), PTR(geom)));
}

/* The feature's own geometry (not owned by the Java object), or null. */
JNIEXPORT jlong JNICALL
Java_org_gdal_ogr_ogrJNI_Feature_1GetGeometryRef(JNIEnv *env, jclass cls, jlong feature, jobject jfeature)
{
    return JPTR(OGR_F_GetGeometryRef(PTR(feature)));
}

/* ---------------------------------------------------------------- geometries */

JNIEXPORT jstring JNICALL
Java_org_gdal_ogr_ogrJNI_Geometry_1ExportToWkt_1_1SWIG_11(JNIEnv *env, jclass cls, jlong geom, jobject jgeom)
{
    char *wkt = NULL;
    OGRErr err = OGR_G_ExportToWkt(PTR(geom), &wkt);
    if (err != OGRERR_NONE) {
        CPLFree(wkt);
        ogr_err(env, err);
        return NULL;
    }
    jstring out = utf8_out(env, wkt);
    CPLFree(wkt);
    return out;
}
