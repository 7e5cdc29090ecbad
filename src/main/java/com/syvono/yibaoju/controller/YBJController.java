/*
 * HTTP endpoints that read request parameters or JSON bodies and hand the work to YBJService, or
 * read and update form data through YDClient and YDService. createPlan and deletePlan pick a
 * YBJService call from a status or code parameter. From the 25th of a month on, they also call
 * creatNextInfo after a two-second pause. update rewrites the subtable rows of every plan form
 * instance, and updatePlanName rewrites one association field. The controller keeps no state of
 * its own beyond the injected beans.
 */
package com.syvono.yibaoju.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilMap;
import com.syvono.utils.UtilServlet;
import com.syvono.yibaoju.service.YBJService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping
public class YBJController {

    @Autowired
    private YBJService ybjService;

    @Autowired
    private YDClient ydClient;

    @Autowired
    private YDService ydService;

    @PostMapping("temporaryUrl")
    McR temporaryUrl(@RequestBody Map data) {
        log.info("图片免登, {}", data);
        return McR.success(ydClient.convertTemporaryUrl(UtilMap.getString(data, "url")));
    }

    @SneakyThrows
    @PostMapping(value = "createPlan")
    McR createPlan(HttpServletRequest request) {
        // Parameters arrive as a map; formInstId must be present, since toString is called on it
        // directly.
        Map data = UtilServlet.getParamMap(request);
        log.info("createPlan 护理计划{}", data);
        LocalDate currentDate = LocalDate.now();
        int dayOfMonth = currentDate.getDayOfMonth();
        if ("1".equals(data.get("status"))) {
            ybjService.creatInfo(data.get("formInstId").toString());
            // A day-of-month above 24 means the 25th through month end, the day the monthly
            // scheduled syncCreatePlan job fires. On the 26th both creatInfo and creatNextInfo
            // run; on the 24th only creatInfo does.
            if (dayOfMonth > 24) {
                // Blocks the request thread for 2000 ms between the two service calls; the
                // response is sent only after both return.
                Thread.sleep(2000);
                ybjService.creatNextInfo(data.get("formInstId").toString());
            }
        } else {
            // Any status other than "1", including a missing one, updates instead of creating.
            ybjService.updateInfo(data.get("formInstId").toString());
        }
        return McR.success();
    }

    @SneakyThrows
    @PostMapping(value = "deletePlan")
    McR deletePlan(HttpServletRequest request) {
        // code "1" only deletes, code "2" only recreates, and any other code, including none,
        // deletes and then recreates, all keyed by the cId parameter.
        Map data = UtilServlet.getParamMap(request);
        log.info("deletePlan 暂停/恢复护理对象 删除/创建护理计划{}", data);
        LocalDate currentDate = LocalDate.now();
        int dayOfMonth = currentDate.getDayOfMonth();
        //删除
        if("1".equals(data.get("code"))){
            ybjService.deletePlan(data.get("cId").toString());
        }else if("2".equals(data.get("code"))){
            // Searches the plan form for instances whose textField_lnyhv5tn matches cId, sent as a
            // one-element array in the search JSON.
            YDParam ydParam = YDParam.builder()
                    .formUuid("FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2")
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lnyhv5tn",new Object[]{data.get("cId")}))).build();
            List<Map> dataList = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form).getData();
            // Only the first match is used; with no match nothing is created.
            if(dataList.size()>0){
                Map map = dataList.get(0);
                ybjService.creatInfo(map.get("formInstanceId").toString());
                if (dayOfMonth > 24) {
                    Thread.sleep(2000);
                    ybjService.creatNextInfo(map.get("formInstanceId").toString());
                }
            }


        }else{
            // Fallback branch: deletes first, waits 2000 ms, then runs the same lookup and
            // creation as code "2".
            ybjService.deletePlan(data.get("cId").toString());
            Thread.sleep(2000);
            YDParam ydParam = YDParam.builder()
                    .formUuid("FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2")
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lnyhv5tn",new Object[]{data.get("cId")}))).build();
            List<Map> dataList = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form).getData();
            if(dataList.size()>0){
                Map map = dataList.get(0);
                ybjService.creatInfo(map.get("formInstanceId").toString());
                if (dayOfMonth > 24) {
                    Thread.sleep(2000);
                    ybjService.creatNextInfo(map.get("formInstanceId").toString());
                }
            }
        }
        return McR.success();
    }

    /**
     * 更新所有计划中的关联表单内容
     *
     * @return
     */
    @GetMapping("update")
    McR update() {
        //先查询所有计划
        List<Map> dataList = ydService.queryFormData_all(YDParam.builder()
                .formUuid("FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2")
                .build());
        // For every plan instance, each subtable row gets its employee field set from the matching
        // "_id" value. It also gets its association field rebuilt from textField_lrvtfzng and
        // textField_lrvtfznf, passed in the argument positions updatePlanName uses for the related
        // instance id and title.
        for (Map formData : dataList) {
            List<Map> details = (List<Map>) formData.get("tableField_lo3pmohx");
            for (Map row : details) {
                row.put("employeeField_lo3pmoi6", row.get("employeeField_lo3pmoi6_id"));
                row.put("associationFormField_lo3pmohz", YDConf.associationForm("APP_YIDJ71B8QORD2YHNZ26Q", "FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2", UtilMap.getString(row, "textField_lrvtfzng"), UtilMap.getString(row, "textField_lrvtfznf"), "", false));
            }
            // The rows were changed in place; the whole instance map, subtable included, is then
            // sent as the update JSON.
            formData.put("tableField_lo3pmohx", details);
            try {
                ydClient.operateData(YDParam.builder()
                        .formInstanceId(UtilMap.getString(formData, "instanceId"))
                        .updateFormDataJson(JSON.toJSONString(formData))
                        .build(), YDConf.FORM_OPERATION.update);
            } catch (McException e) {
                log.info("更新异常, {}", UtilMap.getString(formData, "instanceId"));
            }
        }
        // The count covers all instances fetched, including those whose update failed.
        log.info("更新子表关联表单, {}", dataList.size());
        return McR.success();
    }

    /**
     * 同步创建计划
     *
     * @param request
     * @return
     */
    @PostMapping(value = "syncCreatePlan")
    McR syncCreatePlan(HttpServletRequest request) {
        // Runs syncNursePlan; the service's syncCreatePlan is reached only through the test
        // endpoint and the monthly schedule.
        ybjService.syncNursePlan();
        return McR.success();
    }

    /**
     * 同步护理计划名称到打卡表单
     *
     * @param request
     * @return
     */
    @PostMapping(value = "updatePlanName")
    McR updatePlanName(HttpServletRequest request) {
        Map data = UtilServlet.getParamMap(request);
        log.info("修改打卡数据中的护理计划名称{}", data);
        // The update JSON holds only this association field, so the other fields of the target
        // instance are not sent.
        Map map = new HashMap();
        // Needs relevanceInstanceId, titleName and currentInstanceId in the request, since each is
        // read with toString.
        map.put("associationFormField_lpgi5wv5", YDConf.associationForm("APP_YIDJ71B8QORD2YHNZ26Q", "FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM", data.get("relevanceInstanceId").toString(), data.get("titleName").toString(), "", false));
        ydClient.operateData(YDParam.builder()
                .formInstanceId(data.get("currentInstanceId").toString())
                .updateFormDataJson(JSON.toJSONString(map))
                .build(), YDConf.FORM_OPERATION.update);
        return McR.success();
    }

    /**
     * Without a method restriction this mapping answers any HTTP method and runs the monthly plan
     * creation at once.
     */
    @RequestMapping(value = "test")
    McR test(HttpServletRequest request) {
        ybjService.syncCreatePlan();
        return McR.success();
    }

}
