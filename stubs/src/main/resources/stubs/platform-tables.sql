-- Platform tables of the stand-in (not the project's migrations).
CREATE TABLE IF NOT EXISTS tbdm_file_model (
    id bigint PRIMARY KEY,
    name varchar(100) NOT NULL,
    description varchar(500)
);
INSERT INTO tbdm_file_model (id, name, description) VALUES
    (1, 'GF1原始影像', '高分一号原始影像压缩包(.tar.gz)：影像、元数据XML、快视图'),
    (2, 'GF7原始影像', '高分七号原始影像压缩包(.tar.gz)'),
    (3, '成果影像', '成果影像：GeoTIFF及同名元数据')
ON CONFLICT (id) DO NOTHING;

-- Registered data sources besides the system geodatabase (key "system", from spring.datasource):
-- the image library is a datum database kept in the system geodatabase.
CREATE TABLE IF NOT EXISTS tbdm_datasource (
    key varchar(64) PRIMARY KEY,
    name varchar(200),
    url varchar(1000),
    user_name varchar(100),
    password varchar(100),
    data_store_type varchar(32) NOT NULL,
    geo_database_key varchar(64)
);
INSERT INTO tbdm_datasource (key, name, data_store_type, geo_database_key) VALUES
    ('imagedb', '影像库', 'DatumDatabase', 'system')
ON CONFLICT (key) DO NOTHING;

-- Datum datasets of the datum databases.
CREATE TABLE IF NOT EXISTS tbdm_datum (
    id varchar(300) PRIMARY KEY,
    ds_key varchar(64) NOT NULL,
    name varchar(200) NOT NULL,
    alias_name varchar(200),
    description varchar(1000),
    datum_type integer NOT NULL,
    geo_dataset_id varchar(300) NOT NULL,
    create_time timestamp
);

-- Render indexes (published map services) of datasets, and the vector styles to choose from.
CREATE TABLE IF NOT EXISTS tbdm_dataset_render (
    dataset_id varchar(300) PRIMARY KEY,
    service_name varchar(200),
    service_type integer,
    url varchar(1000),
    style_id varchar(64),
    style_json text
);
CREATE TABLE IF NOT EXISTS tbdm_vector_style (
    id varchar(64) PRIMARY KEY,
    name varchar(100) NOT NULL,
    style_json text
);
INSERT INTO tbdm_vector_style (id, name, style_json) VALUES
    ('default', '默认', '{"fill":"#3388ff","fillOpacity":0.3,"stroke":"#3388ff"}'),
    ('outline', '轮廓', '{"fill":"#ffffff","fillOpacity":0,"stroke":"#ff0000"}')
ON CONFLICT (id) DO NOTHING;

-- File packages registered by imports, and thumbnails of data.
CREATE TABLE IF NOT EXISTS tbdm_file_data (
    data_id varchar(64) PRIMARY KEY,
    data_name varchar(500),
    datatype varchar(100),
    data_amount bigint,
    main_path varchar(2000),
    src_main_path varchar(2000),
    real_pkg_name varchar(500),
    server_id varchar(64),
    is_on_server integer,
    contains_root_folder bigint,
    catalog_files text,
    create_time timestamp
);
CREATE TABLE IF NOT EXISTS tbdm_thumb (
    data_id varchar(300) NOT NULL,
    size integer NOT NULL,
    dataset_id varchar(300),
    image bytea,
    PRIMARY KEY (data_id, size)
);

-- Application catalogues: nodes (folders, node_type 0, and data nodes, node_type 1) of a tree.
CREATE TABLE IF NOT EXISTS tbdm_app_catalog_node (
    node_id varchar(64) PRIMARY KEY,
    app_catalog_id varchar(64) NOT NULL,
    father_id varchar(64),
    node_name varchar(200) NOT NULL,
    node_type integer NOT NULL,
    dataset_id varchar(300),
    "order" integer
);
