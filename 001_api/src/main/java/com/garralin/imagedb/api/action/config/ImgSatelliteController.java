/*
 * Exposes satellite management over HTTP under /satellite/manage. It covers listing, saving,
 * deleting, importing and exporting satellites, and adding, updating, paging, exporting and
 * deleting requirements. It also offers geometry reprojection, shapefile export and image-data
 * lookup by satellite. Every handler forwards its inputs to ImgSatelliteService, which does all
 * the work. Most handlers return the service result inside Response.ok, but the satellite and
 * requirement export handlers return void. The controller keeps no state between calls.
 */
package com.garralin.imagedb.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.api.action.check.UploadFileCheck;
import com.garralin.imagedb.apply.dto.satellite.GeometryExportDTO;
import com.garralin.imagedb.apply.dto.satellite.GeometryProjectDTO;
import com.garralin.imagedb.apply.dto.satellite.ObjectIdListDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataResultDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteListDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementEditDTO;
import com.garralin.imagedb.apply.entity.ImgSatellite;
import com.garralin.imagedb.apply.service.ImgSatelliteService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/satellite/manage")
@Api(tags = "01.04-卫星管理")
public class ImgSatelliteController {
    @Resource
    private ImgSatelliteService imgSatelliteService;


    @ApiOperation("01-获取卫星列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword",value = "关键字"),
            @ApiImplicitParam(name = "resolutions",value = "分辨率，多个用英文逗号隔开"),
            @ApiImplicitParam(name = "countries",value = "国家，多个用英文逗号隔开"),
            @ApiImplicitParam(name = "types",value = "类型，多个用英文逗号隔开"),
            @ApiImplicitParam(name = "is_initial_load",value = "是否初始加载 0-否 1-是"),
            @ApiImplicitParam(name = "is_default_calculate",value = "是否默认计算 0-否 1-是")
    })
    @GetMapping("/list")
    public Response<List<ImgSatellite>> list(@RequestParam(required = false) String keyword,
                                             @RequestParam(required = false) String resolutions,
                                             @RequestParam(required = false) String countries,
                                             @RequestParam(required = false) String types,
                                             @RequestParam(required = false) Integer is_initial_load,
                                             @RequestParam(required = false) Integer is_default_calculate){
        // All six filters are optional, so an omitted one reaches the service as null. The
        // multi-value filters stay as raw comma-separated strings here, for example countries=A,B,
        // and any splitting happens in the service.
        return Response.ok(imgSatelliteService.list(keyword,resolutions,countries,types,is_initial_load,is_default_calculate));
    }

    @ApiOperation("02-新增/编辑卫星(id为空时新增)")
    @PostMapping("/add/edit")
    public Response<String> addOrUpdate(@RequestBody ImgSatellite satellite){
        // The operation label says an empty id means insert, but this method does not check the id
        // itself. The String from the service is returned as is.
        return Response.ok(imgSatelliteService.addOrUpdate(satellite));
    }

    @ApiOperation("03-删除卫星")
    @DeleteMapping("/delete")
    public Response delete(@RequestParam String id) {
        // The service call yields no value, so the reply is an empty Response.ok once delete
        // finishes without throwing.
        imgSatelliteService.delete(id);
        return Response.ok();
    }

    @ApiOperation("04-导入卫星")
    @ApiImplicitParams({@ApiImplicitParam(name = "file", value = "json文件", required = true, dataTypeClass = MultipartFile.class)})
    @PostMapping("/import")
    @UploadFileCheck(supportedSuffixes = ".json")
    public Response importSatellite(@RequestPart MultipartFile file) {
        return Response.ok(imgSatelliteService.importSatellite(file));
    }

    @ApiOperation("05-导出卫星")
    @GetMapping("/export")
    public void exportSatellite(@RequestParam String id) {
        // This returns void, so the method builds no Response body. Any file the client receives
        // has to be written to the response by the service.
        imgSatelliteService.exportSatellite(id);
    }


    @ApiOperation("06-新增需求")
    @PostMapping("/requirement/add")
    public Response<Integer> addRequirement(@RequestBody List<SatelliteRequirementDTO> requirementList){
        // The whole list is handed over in a single call, and an empty list in the body is passed
        // on as is. The Integer from the service is returned unchanged.
        return Response.ok(imgSatelliteService.addRequirement(requirementList));
    }

    @ApiOperation("07-更新需求")
    @PostMapping("/requirement/update")
    public Response<Integer> updateRequirement(@RequestBody List<SatelliteRequirementEditDTO> requirementList){
        // Works like the add handler but with edit DTOs, and returns the service's Integer
        // unchanged.
        return Response.ok(imgSatelliteService.updateRequirement(requirementList));
    }

    @ApiOperation("08-查询需求")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", value = "页码"),
            @ApiImplicitParam(name = "rows", value = "每页行数"),
            @ApiImplicitParam(name = "requirementStartTime", value = "需求开始时间 格式(yyyy/MM/dd)",dataType = "date"),
            @ApiImplicitParam(name = "requirementEndTime", value = "需求结束时间 格式(yyyy/MM/dd)",dataType = "date")
    })
    @GetMapping("/requirement/query")
    public Response<DataQueryResult> queryRequirement(@RequestParam(required = false) Integer pageIndex,
                                                      @RequestParam(required = false) Integer rows,
                                                      @RequestParam(required = false) Date requirementStartTime,
                                                      @RequestParam(required = false) Date requirementEndTime){
        // pageIndex, rows and both dates are all optional and reach the service as null when
        // omitted. The parameter labels give yyyy/MM/dd as the date format.
        return Response.ok(imgSatelliteService.queryRequirement(pageIndex,rows,requirementStartTime,requirementEndTime));
    }

    @ApiOperation("09-查询需求ID")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "requirementStartTime", value = "需求开始时间 格式(yyyy/MM/dd)",dataType = "date"),
            @ApiImplicitParam(name = "requirementEndTime", value = "需求结束时间 格式(yyyy/MM/dd)",dataType = "date")
    })
    @GetMapping("/requirement/query/ids")
    public Response<List<String>> queryRequirementIds(@RequestParam(required = false) Date requirementStartTime,
                                                      @RequestParam(required = false) Date requirementEndTime){
        // Uses the same optional date window as the paged query but has no paging. It returns only
        // the matching ids as plain strings, the same shape the export and delete handlers take in
        // their ObjectIdListDTO bodies.
        return Response.ok(imgSatelliteService.queryRequirementIds(requirementStartTime,requirementEndTime));
    }

    @ApiOperation("10-导出需求")
    @PostMapping("/requirement/export")
    public void exportRequirementShp(@RequestBody ObjectIdListDTO idListDTO){
        // Only the id list is taken from the body. Like satellite export, this returns void, so
        // any response content must come from the service.
        imgSatelliteService.exportRequirementShp(idListDTO.getIds());
    }

    @ApiOperation("11-删除需求")
    @PostMapping("/requirement/delete")
    public Response<Long> deleteByIds(@RequestBody ObjectIdListDTO idListDTO){
        // Unwraps the ids the same way as requirement export. The Long returned by the service is
        // passed back unchanged.
        return Response.ok(imgSatelliteService.deleteByIds(idListDTO.getIds()));
    }

    @ApiOperation("12-坐标转换")
    @PostMapping("/coordinate/transformation")
    public Response<String> projectGeometry(@RequestBody GeometryProjectDTO projectParam) {
        // The whole GeometryProjectDTO goes to the service, and its String result is returned as
        // is.
        return Response.ok(imgSatelliteService.projectGeometry(projectParam));
    }

    @ApiOperation("13-几何图形导出到shpfile")
    @PostMapping("/geometry/export")
    public Response<String> exportShpFile(@RequestBody GeometryExportDTO geometryExport) {
        // Unlike the two void export handlers, this one returns the service's String inside
        // Response.ok.
        return Response.ok(imgSatelliteService.exportShpFile(geometryExport));
    }

    @ApiOperation("14-查询卫星影像数据")
    @PostMapping("/image/data/query")
    public Response<List<SatelliteImageDataResultDTO>> queryImageData(@RequestBody SatelliteListDTO satelliteIdListDTO) {
        // Only the satellite array is read from the request body. The service turns it into the
        // list of result DTOs that is returned.
        return Response.ok(imgSatelliteService.queryImageData(satelliteIdListDTO.getSatelliteArray()));
    }

}
