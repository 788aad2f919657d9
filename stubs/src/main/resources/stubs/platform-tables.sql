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
