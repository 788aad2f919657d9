-- 订单影像（订单中的每景影像）、自动扫描入库记录
CREATE TABLE tbimg_order_img (
    f_id varchar(64) PRIMARY KEY,
    f_orderid varchar(64) NOT NULL,
    f_dataname varchar(500),
    f_data_size double precision,
    f_cloud integer,
    f_satellite varchar(100),
    f_sensor varchar(100),
    f_product_time timestamp,
    f_image_type integer,
    f_dataid varchar(64)
);
CREATE INDEX tbimg_order_img_orderid_idx ON tbimg_order_img (f_orderid);
CREATE INDEX tbimg_order_img_dataid_idx ON tbimg_order_img (f_dataid);

CREATE TABLE tbimg_auto_scan_datum (
    data_path varchar(2000) PRIMARY KEY,
    dataset_id varchar(300),
    data_id varchar(64),
    data_name varchar(500),
    server_id varchar(64),
    check_state integer,
    check_time timestamp,
    files text,
    md5_key varchar(64)
);
CREATE INDEX tbimg_auto_scan_datum_data_idx ON tbimg_auto_scan_datum (data_id);
CREATE INDEX tbimg_auto_scan_datum_dataset_idx ON tbimg_auto_scan_datum (dataset_id);
