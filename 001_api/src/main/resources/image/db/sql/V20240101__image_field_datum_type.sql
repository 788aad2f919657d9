-- 影像字段、影像类型模型及其字段
CREATE TABLE tbimg_field (
    id varchar(32) PRIMARY KEY,
    pid varchar(32),
    name varchar(100) NOT NULL,
    alias_name varchar(255),
    "desc" varchar(500),
    is_group integer NOT NULL DEFAULT 0,
    is_sys_field integer NOT NULL DEFAULT 0,
    type integer NOT NULL DEFAULT 2,
    "order" integer,
    field_type integer,
    length integer,
    default_value varchar(255),
    nullable integer,
    domain_id varchar(64),
    query_ui_type integer,
    query_ui_params varchar(2000)
);
CREATE INDEX tbimg_field_pid_idx ON tbimg_field (pid);

CREATE TABLE tbimg_datum_type (
    id varchar(32) PRIMARY KEY,
    pid varchar(32),
    name varchar(100) NOT NULL,
    "desc" varchar(500),
    is_group integer NOT NULL DEFAULT 0,
    "order" integer,
    image_type integer,
    feature_type integer,
    file_model_ids varchar(500)
);
CREATE INDEX tbimg_datum_type_pid_idx ON tbimg_datum_type (pid);

CREATE TABLE tbimg_datum_type_field (
    id varchar(32) PRIMARY KEY,
    datum_type_id varchar(32) NOT NULL REFERENCES tbimg_datum_type (id) ON DELETE CASCADE,
    name varchar(100) NOT NULL,
    alias_name varchar(255),
    field_type integer,
    length integer,
    default_value varchar(255),
    nullable integer,
    is_sys_field integer,
    field_id varchar(32),
    identify integer,
    datum_name integer,
    display integer,
    can_query integer,
    "order" integer,
    can_edit integer
);
CREATE INDEX tbimg_datum_type_field_type_idx ON tbimg_datum_type_field (datum_type_id);
CREATE INDEX tbimg_datum_type_field_field_idx ON tbimg_datum_type_field (field_id);

-- 字段类型编码：2-整型，5-双精度，7-字符串，9-日期时间
INSERT INTO tbimg_field (id, pid, name, alias_name, "desc", is_group, is_sys_field, type, "order", field_type, length, nullable, query_ui_type) VALUES
    ('sysgroup', '-1', '系统字段', '系统字段', '每个影像类型模型都带有的字段', 1, 1, 0, 1, NULL, NULL, NULL, NULL),
    ('F_DATAID', 'sysgroup', 'F_DATAID', '数据标识', NULL, 0, 1, 0, 1, 7, 32, 0, 0),
    ('F_DATANAME', 'sysgroup', 'F_DATANAME', '数据名称', NULL, 0, 1, 0, 2, 7, 255, 0, 0),
    ('F_DATASIZE', 'sysgroup', 'F_DATASIZE', '数据大小', NULL, 0, 1, 0, 3, 5, NULL, 1, 0),
    ('f_import_time', 'sysgroup', 'f_import_time', '入库时间', NULL, 0, 1, 0, 4, 9, NULL, 1, 0),
    ('f_import_user', 'sysgroup', 'f_import_user', '入库人', NULL, 0, 1, 0, 5, 7, 50, 1, 0),
    ('inherentgroup', '-1', '固有字段', '固有字段', '按影像类型带有的字段', 1, 0, 1, 2, NULL, NULL, NULL, NULL),
    ('f_satellite', 'inherentgroup', 'f_satellite', '卫星名称', NULL, 0, 0, 1, 1, 7, 50, 1, 0),
    ('f_sensor', 'inherentgroup', 'f_sensor', '传感器', NULL, 0, 0, 1, 2, 7, 50, 1, 0),
    ('f_product_time', 'inherentgroup', 'f_product_time', '影像采集时间', NULL, 0, 0, 1, 3, 9, NULL, 1, 0),
    ('f_cloud', 'inherentgroup', 'f_cloud', '云量', NULL, 0, 0, 1, 4, 5, NULL, 1, 0),
    ('f_resolution', 'inherentgroup', 'f_resolution', '分辨率', NULL, 0, 0, 1, 5, 5, NULL, 1, 0),
    ('f_classification', 'inherentgroup', 'f_classification', '影像分类', NULL, 0, 0, 1, 6, 7, 255, 1, 0),
    ('f_time', 'inherentgroup', 'f_time', '时相', NULL, 0, 0, 1, 7, 9, NULL, 1, 0),
    ('f_rollviewangle', 'inherentgroup', 'f_rollviewangle', '侧摆角', NULL, 0, 0, 1, 8, 5, NULL, 1, 0),
    ('f_receipt_time', 'inherentgroup', 'f_receipt_time', '接收时间', NULL, 0, 0, 1, 9, 9, NULL, 1, 0),
    ('f_data_from', 'inherentgroup', 'f_data_from', '数据来源', NULL, 0, 0, 1, 10, 7, 100, 1, 0),
    ('extgroup', '-1', '扩展字段', '扩展字段', NULL, 1, 0, 2, 3, NULL, NULL, NULL, NULL);

INSERT INTO tbimg_datum_type (id, pid, name, "desc", is_group, "order") VALUES
    ('imagetypegroup', '-1', '影像类型', NULL, 1, 1);
