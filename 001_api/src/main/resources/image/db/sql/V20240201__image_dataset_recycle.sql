-- 影像数据集、影像回收站
CREATE TABLE tbimg_dataset (
    dataset_id varchar(300) PRIMARY KEY,
    geo_dataset_id varchar(300) NOT NULL UNIQUE,
    datum_type_model_id varchar(32),
    image_dataset_type integer,
    sub_dataset_ids text
);
CREATE INDEX tbimg_dataset_type_model_idx ON tbimg_dataset (datum_type_model_id);

CREATE TABLE tbimg_recycle (
    data_id varchar(64) PRIMARY KEY,
    dataset_id varchar(300) NOT NULL,
    object_id varchar(64) NOT NULL,
    delete_time timestamp,
    delete_user varchar(100)
);
CREATE INDEX tbimg_recycle_dataset_idx ON tbimg_recycle (dataset_id, object_id);
