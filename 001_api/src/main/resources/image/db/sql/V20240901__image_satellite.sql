-- Satellite registry (ImgSatellite, ImgSatelliteDao): one row per satellite with its TLE lines.
create table if not exists tbimg_satellite (
    id varchar(32) primary key,
    name varchar(255) not null,
    alias varchar(255),
    norad_number varchar(64),
    type varchar(255),
    resolution varchar(255),
    cloth_width bigint,
    country varchar(255),
    line1 varchar(128),
    line2 varchar(128),
    "order" int,
    is_initial_load int,
    orbit_altitude bigint,
    launch_time varchar(64),
    orbit_period varchar(64),
    replay_period varchar(64),
    orbit_type varchar(64),
    satellite_classification varchar(64),
    is_default_calculate int
);
