-- 业务快照和样本总集的数据大小为字节数（整数，查询时按整数解析）；已按小数建立的表改为整数
ALTER TABLE IF EXISTS gwmd_tbimg_businesssnapshot_cat ALTER COLUMN f_datasize TYPE bigint;
ALTER TABLE IF EXISTS tb_sample_data ALTER COLUMN f_datasize TYPE bigint;
