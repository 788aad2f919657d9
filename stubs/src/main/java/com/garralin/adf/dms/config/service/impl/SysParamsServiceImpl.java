package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's system parameters: tbdm_sys_param_group and its rows in
 * tbdm_sys_param.
 */
@Service
public class SysParamsServiceImpl implements SysParamsService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public SysParamGroupDTO getGroupDetail(String groupCode) {
        List<SysParamGroupDTO> groups = jdbcTemplate.query("select code, name from tbdm_sys_param_group where code = ?", (rs, i) -> {
            SysParamGroupDTO group = new SysParamGroupDTO();
            group.setCode(rs.getString("code"));
            group.setName(rs.getString("name"));
            return group;
        }, groupCode);
        if (groups.isEmpty()) {
            return null;
        }
        SysParamGroupDTO group = groups.get(0);
        group.setParams(jdbcTemplate.query("select code, name, value from tbdm_sys_param where group_code = ? order by \"order\", code", (rs, i) -> {
            SysParamDTO param = new SysParamDTO();
            param.setCode(rs.getString("code"));
            param.setName(rs.getString("name"));
            param.setValue(rs.getString("value"));
            return param;
        }, groupCode));
        return group;
    }
}
