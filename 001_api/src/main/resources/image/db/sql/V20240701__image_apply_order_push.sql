-- 影像数据申请（申请篮）、订单、数据需求、推送记录、推送任务及其数据
CREATE TABLE tbimg_apply_group (
    f_id varchar(64) PRIMARY KEY,
    f_name varchar(500),
    f_desc varchar(2000),
    f_data text,
    f_createuser varchar(64),
    f_createtime timestamp,
    f_image_type integer
);
CREATE INDEX tbimg_apply_group_user_idx ON tbimg_apply_group (f_createuser);

CREATE TABLE tbimg_order (
    f_id varchar(64) PRIMARY KEY,
    f_name varchar(500),
    f_desc varchar(2000),
    f_number varchar(32) NOT NULL,
    f_apply_purpose varchar(2000),
    f_apply_desc varchar(2000),
    f_apply_userid varchar(64),
    f_apply_username varchar(200),
    f_apply_userunit varchar(500),
    f_approve_userid varchar(64),
    f_approve_username varchar(200),
    f_approve_opinion varchar(2000),
    f_approve_desc varchar(2000),
    f_data text,
    f_data_number integer,
    f_data_size integer,
    f_createtime timestamp,
    f_applytime timestamp,
    f_approvaltime timestamp,
    f_status varchar(10),
    f_extraction_mode varchar(10),
    f_isdeleted integer DEFAULT 0,
    f_watermark_type integer,
    f_watermark_massage text,
    f_encrypt_start_time varchar(50),
    f_encrypt_end_time varchar(50)
);
CREATE INDEX tbimg_order_number_idx ON tbimg_order (f_number);
CREATE INDEX tbimg_order_user_idx ON tbimg_order (f_apply_userid);

CREATE TABLE tbimg_requirement (
    f_id varchar(64) PRIMARY KEY,
    f_name varchar(500),
    f_desc varchar(2000),
    f_apply_datatype varchar(500),
    f_apply_datarange varchar(2000),
    f_apply_resolution varchar(200),
    f_apply_timephase varchar(500),
    f_apply_purpose varchar(2000),
    f_apply_desc varchar(2000),
    f_apply_userid varchar(64),
    f_apply_username varchar(200),
    f_apply_userunit varchar(500),
    f_approve_userid varchar(64),
    f_approve_username varchar(200),
    f_approve_reply varchar(4000),
    f_createtime timestamp,
    f_applytime timestamp,
    f_approvaltime timestamp,
    f_status varchar(10),
    f_isdeleted integer DEFAULT 0
);
CREATE INDEX tbimg_requirement_user_idx ON tbimg_requirement (f_apply_userid);

-- 每次推送的记录（推送结果、接口返回内容）
CREATE TABLE tbimg_push (
    id varchar(32) PRIMARY KEY,
    data_ids text,
    task_id varchar(100),
    "type" varchar(100),
    "module" varchar(100),
    system_id varchar(20),
    push_time timestamp,
    success integer,
    msg text,
    extension varchar(500)
);

CREATE TABLE tbimg_push_task (
    f_id varchar(64) PRIMARY KEY,
    f_name varchar(500),
    f_imagetype integer,
    f_flow varchar(500),
    f_acceptor varchar(500),
    f_pushtime timestamp,
    f_datacount integer,
    f_success integer,
    f_msg text,
    f_request text,
    f_response text
);
CREATE INDEX tbimg_push_task_time_idx ON tbimg_push_task (f_pushtime);

CREATE TABLE tbimg_push_data (
    f_id varchar(64) PRIMARY KEY,
    f_dataid varchar(64),
    f_dataname varchar(500),
    f_datasize bigint,
    f_imagetype integer,
    f_taskid varchar(64)
);
CREATE INDEX tbimg_push_data_task_idx ON tbimg_push_data (f_taskid);
