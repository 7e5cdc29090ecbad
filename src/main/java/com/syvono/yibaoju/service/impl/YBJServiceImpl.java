/*
 * Builds plan records on the plan form from source records that carry a weekly schedule in their
 * tableField_lo3pmohx detail rows. For each day in a span, the day's zh-CN weekday name such as
 * "星期一" is turned into "周一" and matched against each row's selectField_lo3pmohy. Each matching row
 * gets a lookup for an existing plan, and a new plan is created only when the lookup finds none,
 * so reruns fill gaps rather than duplicate. Scheduled methods page through every source record in
 * state "正常", and triggered methods handle one record by instance id. Other methods delete pending
 * plans or move today's "待上报" plans to "已上报". The class keeps no state beyond the two injected
 * clients, and each method reads today's date afresh.
 */
package com.syvono.yibaoju.service.impl;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDConf.FORM_OPERATION;
import com.syvono.server.aliwork.YDConf.FORM_QUERY;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilMap;
import com.syvono.yibaoju.service.YBJService;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Holds nothing mutable beyond the injected clients, so runs share only the remote forms.
 * LocalDate.now() uses the server's default time zone, which decides where "today" and each month
 * end fall.
 */
@Slf4j
@Service
public class YBJServiceImpl implements YBJService {

    /**
     * Carries every query, create, update and delete here. A queryData result is read through
     * getTotalCount, getData or getFormData, depending on whether it was a search or a lookup by
     * instance id.
     */
    @Autowired
    private YDClient ydClient;

    /**
     * Used only by updateInfo and deletePlan, to gather the plans to delete into one list before
     * any delete is sent.
     */
    @Autowired
    private YDService ydService;

    /**
     * 创建护理计划信息
     * 护理服务关系表中所有符合条件的数据按排班时间来创建本月剩余日期的护理计划
     */
    @Override
    public void syncNursePlan() {
        // Covers today through the last day of this month for each "正常" source record. Plans
        // already present are left in place, so running it twice in a day creates only what the
        // first run missed.
        log.info("创建护理计划定时任务Start", new Date());
        //查询所有护理服务关系表中符合条件的数据
        YDParam ydParam = YDParam.builder()
                         .formUuid("FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2")
                         .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lo2b6bvf", "正常")))
                         .build();
        // A one-record page is enough to learn the total count without pulling data. The real page
        // size is set after the count is known.
        ydParam.setPageSize(1);
        long totalCount = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getTotalCount();
        // pageSize is a float so that totalCount / pageSize keeps its fraction for Math.ceil. With
        // 120 records, 120 / 50f = 2.4 rounds up to 3 pages. Integer division would give 2 and drop
        // the last 20 records.
        float pageSize = 50;
        ydParam.setCurrentPage(1);
        ydParam.setPageSize((int) pageSize);

        // Each pass holds only the current page of 50 relation records. A total of 0 gives zero
        // pages and nothing is created.
        for (int page = 1; page <= Math.ceil(totalCount / pageSize); page++) {
            ydParam.setCurrentPage(page);
            // Each page is fetched with the same search and only the page number changed.
            List<Map> dataList = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getData();
            log.info("dataList:{}-----page:" + page + "---", dataList.size());

            // Today's date is read inside the page loop, so a run that crosses midnight uses the
            // new day for the pages it has not reached yet.
            LocalDate currentDate = LocalDate.now();
            int day = currentDate.getDayOfMonth();
            int daysInMonth = currentDate.lengthOfMonth();

            //遍历此月所有符合条件的护理服务关系表数据
            dataList.forEach(item -> {
                //获取数据-护理服务关系表中formdate
                Map formMap = (Map) item.get("formData");

                //获取明细数据
                List<Map> mapList = (List) formMap.get("tableField_lo3pmohx");
                // i runs from 0 to daysInMonth - day inclusive. On the 28th of a 30-day month that
                // gives i = 0, 1, 2 for the 28th, 29th and 30th, and on the last day of a month
                // only today.
                for (int i = 0; i <= daysInMonth - day; i++) {
                    //获取此护理服务关系表对应的本月所有日期排班数据
                    LocalDate localDate = currentDate.plusDays(i);
                    // In the zh-CN locale the full name for Monday is "星期一". The replace below
                    // turns it into "周一", the form in which detail rows store their weekday.
                    String weekday = localDate.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("zh", "CN"));
                    // Keeps only the detail rows for this weekday, and two rows on one weekday
                    // yield two plans for that day. A null mapList or a row without
                    // selectField_lo3pmohy throws NullPointerException here, which ends the whole
                    // run.
                    List<Map> maps = mapList.stream()
                                            .filter(items -> items.get("selectField_lo3pmohy")
                                                                 .equals(weekday.replace("星期", "周")))
                                            .collect(Collectors.toList());

                    for (Map map : maps) {
                        // The map is filled only when the lookup below finds nothing, so a row
                        // that already has a plan costs just the query and the pause.
                        Map hashMap = new HashMap();
                        try {
                            // A 100 ms pause comes before every lookup, so 40 matching rows add at
                            // least 4 seconds. An interrupt is rethrown as a RuntimeException that
                            // leaves forEach and stops the run.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        //查询是否存在对应护理服务关系表存在此月对应日期数据
                        YDParam ydParam1 = YDParam.builder()
                                                  .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                  .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                                          "dateField_lred6eoj, textField_lnyhv5tn, textField_lombve2g",
                                                          new Object[]{
                                                                  Arrays.asList(UtilDateTime.parse(localDate + " 00:00:01", "yyyy-MM-dd HH:mm:ss"),
                                                                                UtilDateTime.parse(
                                                                                        currentDate.with(TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                                        "yyyy-MM-dd HH:mm:ss")),
                                                                  formMap.get("textField_lnyhv5tn"),
                                                                  map.get("textField_lomchzi3")})))
                                                  .build();
                        // The three field names in the key string are given in the same order as
                        // the three values. The lookup matches a plan by the record's
                        // textField_lnyhv5tn and the row's textField_lomchzi3, dated from this day
                        // 00:00:01 to this month's last day 23:59:59. A plan on any later day of
                        // that span also counts as a match.
                        List<Map> dataLists = ydClient.queryData(ydParam1, FORM_QUERY.retrieve_search_form)
                                                             .getData();
                        // Creation follows only when the lookup returns no record.
                        if (dataLists.size() < 1) {
                            //护理计划赋值
                            hashMap.put("associationFormField_lo3pmohz",
                                        JSON.parse(map.get("associationFormField_lo3pmohz_id").toString()));
                            hashMap.put("textField_lo3pmoi0", map.get("textField_lo3pmoi0"));
                            // The plan's textField_lombve2g takes the row's textField_lomchzi3,
                            // which is the same value the lookup compares, so a plan created here
                            // is found by the next run's lookup.
                            hashMap.put("textField_lombve2g", map.get("textField_lomchzi3"));
                            hashMap.put("textField_lo3pmoi3", map.get("textField_lo3pmoi3"));
                            // The _id values hold JSON text, and JSON.parse turns them into
                            // objects so toJSONString nests them instead of writing a quoted
                            // string. A missing _id makes toString throw outside the try below,
                            // which ends the run.
                            hashMap.put("associationFormField_lo3pmohw",
                                        JSON.parse(formMap.get("associationFormField_lo3pmohw_id").toString()));
                            hashMap.put("textField_lnyhv5tn", formMap.get("textField_lnyhv5tn"));
                            hashMap.put("selectField_lnyhv5tp", formMap.get("selectField_lnyhv5tp"));
                            hashMap.put("textField_lnyhv5tr", formMap.get("textField_lnyhv5tr"));
                            hashMap.put("selectField_lo3pmohy", weekday.replace("星期", "周"));
                            // Start and end join the plan day with the row's selectField_lr1uxpu3
                            // and selectField_lr1uxpu4 values, so those must read as HH:mm. For
                            // example, a value of 08:30 gives the plan day at 08:30.
                            hashMap.put("dateField_lred6eoj", UtilDateTime.parse(
                                    localDate + " " + map.get("selectField_lr1uxpu3"),
                                    "yyyy-MM-dd HH:mm"));
                            hashMap.put("dateField_lred6eok", UtilDateTime.parse(
                                    localDate + " " + map.get("selectField_lr1uxpu4"),
                                    "yyyy-MM-dd HH:mm"));
                            // New plans begin as "未执行" and "待上报". syncPlanStatus later moves "待上报"
                            // plans to "已上报", and deletePlan removes only plans still in "未执行".
                            hashMap.put("selectField_lqcgsbw2", "未执行");
                            hashMap.put("selectField_lo56u5fn", "待上报");
                            // LocalDate.toString gives the plan day as yyyy-MM-dd text.
                            hashMap.put("textField_lrx0r38x", String.valueOf(localDate));
                            hashMap.put("selectField_lr36z6hd", "是");
                            hashMap.put("textField_lo55rupj", formMap.get("textField_lo55rupj"));
                            hashMap.put("textField_lo3pmoi4", map.get("textField_lo3pmoi4"));
                            hashMap.put("employeeField_lo3pmoi6",
                                        JSON.parse(map.get("employeeField_lo3pmoi6_id").toString()));
                            hashMap.put("textField_lpgi8scj", map.get("textField_lo701pwy"));
                            hashMap.put("textField_lq9llmhl", formMap.get("textField_lop4v4qx"));

                            // Only the create call is guarded. A failed create is logged with the
                            // map, and the loop goes on to the next row.
                            try {
                                ydClient.operateData(YDParam.builder()
                                                            .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                            .formDataJson(JSON.toJSONString(hashMap))
                                                            .build(), FORM_OPERATION.create);
                            } catch (Exception e) {
                                log.info("异常数据{}", hashMap, e);
                            }
                        }
                    }
                }
            });
        }
        log.info("创建护理计划定时任务end", new Date());
    }

    /**
     * 将当天待上报的护理计划更新为已上报
     */
    @Override
    public void syncUpdatePlanStatus() {
        // syncPlanStatus calls back into this method after each page it processes, so this pair of
        // log lines repeats once per round.
        log.info("每天同步护理状态开始{}", new Date());
        syncPlanStatus();
        log.info("每天同步护理状态结束{}", new Date());
    }

    @SneakyThrows
    public void syncPlanStatus() {
        // The search matches plans in "待上报" whose dateField_lred6eoj falls on today between
        // 00:00:59 and 23:59:59.
        LocalDate currentDate = LocalDate.now();

        //找到根据符合条件护理计划
        YDParam ydParam = YDParam.builder().formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM").searchFieldJson(
                JSON.toJSONString(
                        UtilMap.map("selectField_lo56u5fn, dateField_lred6eoj", new Object[]{"待上报", Arrays.asList(
                                UtilDateTime.parse(
                                        currentDate + " 00:00:59", "yyyy-MM-dd HH:mm:ss"),
                                UtilDateTime.parse(
                                        currentDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss"))}))).build();
        // A one-record page only reads the total. A total of 0 skips the block, which is what ends
        // the chain of rounds.
        ydParam.setPageSize(1);
        long totalCount = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getTotalCount();
        log.info("totalCount{}", totalCount);

        if (totalCount > 0) {
            // Up to 50 plans are updated per round. With 120 pending plans and every update
            // applied, the rounds see 120, 70, 20 and then 0, which makes three rounds and three
            // 5-second waits.
            ydParam.setPageSize(50);
            List<Map> dataList = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getData();
            log.info("dataList:{}", dataList.size());
            // Each update sends only the status field for one instance id. An exception from any
            // update leaves forEach and stops every later round.
            dataList.forEach(item -> {
                ydClient.operateData(YDParam.builder()
                                            .formInstanceId(item.get("formInstanceId").toString())
                                            .updateFormDataJson(JSON.toJSONString(
                                                    UtilMap.map("selectField_lo56u5fn", "已上报")))
                                            .build(), FORM_OPERATION.update);
            });
            // The wait comes before the next count query, so each round takes at least 5 seconds
            // even when only a few plans remain.
            Thread.sleep(5000);
            // 每次只处理一页，继续处理剩余的待上报数据
            syncUpdatePlanStatus();
        }
    }

    /**
     * 新增护理服务关系表触发创建护理计划
     *
     * @param formInstId 表单实例id
     */
    @Override
    public void creatInfo(String formInstId) {
        // Builds plans for one source record fetched by its instance id, from today through this
        // month's end. It uses the same mapping and existence check as syncNursePlan, without the
        // 100 ms pauses.
        log.info("新增护理计划", new Date());
        YDParam ydParam = YDParam.builder()
                                 .formInstId(formInstId)
                                 .build();
        //发送查询指令到钉钉得到当前护理服务信息
        Map formData = ydClient.queryData(ydParam, FORM_QUERY.retrieve_id).getFormData();
        log.info("formData{}", formData);
        // A record without tableField_lo3pmohx gives null here, and the stream below then throws
        // NullPointerException.
        List<Map> mapList = (List) formData.get("tableField_lo3pmohx");
        LocalDate currentDate = LocalDate.now();
        int day = currentDate.getDayOfMonth();
        int daysInMonth = currentDate.lengthOfMonth();
        // The bound i < daysInMonth - day + 1 equals i <= daysInMonth - day. On the 31st of a
        // 31-day month it runs once, for today.
        for (int i = 0; i < daysInMonth - day + 1; i++) {
            LocalDate localDate = currentDate.plusDays(i);
            String weekday = localDate.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("zh", "CN"));
            List<Map> maps = mapList.stream()
                                    .filter(item -> item.get("selectField_lo3pmohy").equals(weekday.replace("星期", "周")))
                                    .collect(Collectors.toList());

            for (Map map : maps) {
                // Here the plan map is filled before the lookup, so it is built even for rows that
                // already have a plan.
                Map hashMap = new HashMap();
                hashMap.put("associationFormField_lo3pmohz",
                            JSON.parse(map.get("associationFormField_lo3pmohz_id").toString()));
                hashMap.put("textField_lo3pmoi0", map.get("textField_lo3pmoi0"));
                hashMap.put("textField_lombve2g", map.get("textField_lomchzi3"));
                hashMap.put("textField_lo3pmoi3", map.get("textField_lo3pmoi3"));
                hashMap.put("associationFormField_lo3pmohw",
                            JSON.parse(formData.get("associationFormField_lo3pmohw_id").toString()));
                hashMap.put("textField_lnyhv5tn", formData.get("textField_lnyhv5tn"));
                hashMap.put("selectField_lnyhv5tp", formData.get("selectField_lnyhv5tp"));
                hashMap.put("textField_lnyhv5tr", formData.get("textField_lnyhv5tr"));
                hashMap.put("selectField_lo3pmohy", weekday.replace("星期", "周"));
                hashMap.put("dateField_lred6eoj",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu3"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("dateField_lred6eok",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu4"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("selectField_lqcgsbw2", "未执行");
                hashMap.put("selectField_lo56u5fn", "待上报");
                hashMap.put("textField_lrx0r38x", String.valueOf(localDate));
                hashMap.put("selectField_lr36z6hd", "是");
                hashMap.put("textField_lo55rupj", formData.get("textField_lo55rupj"));
                hashMap.put("textField_lo3pmoi4", map.get("textField_lo3pmoi4"));
                hashMap.put("employeeField_lo3pmoi6", JSON.parse(map.get("employeeField_lo3pmoi6_id").toString()));
                hashMap.put("textField_lpgi8scj", map.get("textField_lo701pwy"));
                hashMap.put("textField_lq9llmhl", formData.get("textField_lop4v4qx"));
                // Same existence check as syncNursePlan: a plan with equal textField_lnyhv5tn and
                // textField_lombve2g, dated from this day to this month's last day.
                YDParam ydParam1 = YDParam.builder()
                                          .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                          .searchFieldJson(JSON.toJSONString(
                                                  UtilMap.map("dateField_lred6eoj, textField_lnyhv5tn, textField_lombve2g",
                                                              new Object[]{Arrays.asList(
                                                                      UtilDateTime.parse(localDate + " 00:00:01",
                                                                                         "yyyy-MM-dd HH:mm:ss"),
                                                                      UtilDateTime.parse(
                                                                              currentDate.with(
                                                                                      TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                              "yyyy-MM-dd HH:mm:ss")),
                                                                      formData.get("textField_lnyhv5tn"),
                                                                      map.get("textField_lomchzi3")
                                                              })))
                                          .build();
                List<Map> dataList = ydClient.queryData(ydParam1, FORM_QUERY.retrieve_search_form).getData();
                // Nothing is created when any plan matches. A failed create is logged, and the
                // next row is tried.
                if (dataList.size() < 1) {
                    try {
                        ydClient.operateData(YDParam.builder()
                                                    .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                    .formDataJson(JSON.toJSONString(hashMap))
                                                    .build(), FORM_OPERATION.create);
                    } catch (Exception e) {
                        log.info("定时任务创建计划失败：{}", e);
                    }
                }
            }
        }
    }

    /**
     * 新增护理服务关系表触发创建下月护理计划
     *
     * @param formInstId 表单实例id
     */
    @Override
    public void creatNextInfo(String formInstId) {
        // Same work as creatInfo, but for every day of next month. It is triggered for one source
        // record, and its lookup ends at next month's last day.
        log.info("新增护理计划下月数据", new Date());
        YDParam ydParam = YDParam.builder()
                                 .formInstId(formInstId)
                                 .build();
        //发送查询指令到钉钉得到当前护理服务信息
        Map formData = ydClient.queryData(ydParam, FORM_QUERY.retrieve_id).getFormData();
        // Reads the same weekly detail rows as creatInfo, with the same NullPointerException when
        // the table is missing.
        List<Map> mapList = (List) formData.get("tableField_lo3pmohx");
        LocalDate currentDate = LocalDate.now();

        // Adding a month before taking its first day keeps month ends correct. From the 31st the
        // result is still the 1st of the following month, so no month is skipped.
        LocalDate firstDayOfNextMonth =
                currentDate.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());

        // day is always 1 here, so the loop makes one pass per day of next month, for example 30
        // passes for a 30-day month.
        int day = firstDayOfNextMonth.getDayOfMonth();
        int daysInMonth = firstDayOfNextMonth.lengthOfMonth();
        // Each pass covers one day of next month. The lookup searches from that day to next
        // month's end, and creation follows only when it finds nothing.
        for (int i = 0; i <= daysInMonth - day; i++) {
            LocalDate localDate = firstDayOfNextMonth.plusDays(i);
            String weekday = localDate.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("zh", "CN"));
            List<Map> maps = mapList.stream()
                                    .filter(item -> item.get("selectField_lo3pmohy").equals(weekday.replace("星期", "周")))
                                    .collect(Collectors.toList());

            // Each row matching the weekday gets a full plan map and then its own lookup.
            for (Map map : maps) {
                Map hashMap = new HashMap();
                hashMap.put("associationFormField_lo3pmohz",
                            JSON.parse(map.get("associationFormField_lo3pmohz_id").toString()));
                hashMap.put("textField_lo3pmoi0", map.get("textField_lo3pmoi0"));
                hashMap.put("textField_lombve2g", map.get("textField_lomchzi3"));
                hashMap.put("textField_lo3pmoi3", map.get("textField_lo3pmoi3"));
                hashMap.put("associationFormField_lo3pmohw",
                            JSON.parse(formData.get("associationFormField_lo3pmohw_id").toString()));
                hashMap.put("textField_lnyhv5tn", formData.get("textField_lnyhv5tn"));
                hashMap.put("selectField_lnyhv5tp", formData.get("selectField_lnyhv5tp"));
                hashMap.put("textField_lnyhv5tr", formData.get("textField_lnyhv5tr"));
                hashMap.put("selectField_lo3pmohy", weekday.replace("星期", "周"));
                hashMap.put("dateField_lred6eoj",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu3"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("dateField_lred6eok",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu4"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("selectField_lqcgsbw2", "未执行");
                hashMap.put("selectField_lo56u5fn", "待上报");
                hashMap.put("textField_lrx0r38x", String.valueOf(localDate));
                hashMap.put("selectField_lr36z6hd", "是");
                hashMap.put("textField_lo55rupj", formData.get("textField_lo55rupj"));
                hashMap.put("textField_lo3pmoi4", map.get("textField_lo3pmoi4"));
                hashMap.put("employeeField_lo3pmoi6", JSON.parse(map.get("employeeField_lo3pmoi6_id").toString()));
                hashMap.put("textField_lpgi8scj", map.get("textField_lo701pwy"));
                hashMap.put("textField_lq9llmhl", formData.get("textField_lop4v4qx"));
                YDParam ydParam1 = YDParam.builder()
                                          .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                          .searchFieldJson(JSON.toJSONString(
                                                  UtilMap.map("dateField_lred6eoj, textField_lnyhv5tn, textField_lombve2g",
                                                              new Object[]{Arrays.asList(
                                                                      UtilDateTime.parse(localDate + " 00:00:01",
                                                                                         "yyyy-MM-dd HH:mm:ss"),
                                                                      UtilDateTime.parse(
                                                                              localDate.with(
                                                                                      TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                              "yyyy-MM-dd HH:mm:ss")),
                                                                      formData.get("textField_lnyhv5tn"),
                                                                      map.get("textField_lomchzi3")
                                                              })))
                                          .build();
                List<Map> dataList = ydClient.queryData(ydParam1, FORM_QUERY.retrieve_search_form).getData();
                // Creation is skipped when any plan for this record and row is found from this day
                // to next month's end.
                if (dataList.size() < 1) {
                    try {
                        ydClient.operateData(YDParam.builder()
                                                    .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                    .formDataJson(JSON.toJSONString(hashMap))
                                                    .build(), FORM_OPERATION.create);
                    } catch (Exception e) {
                        log.info("定时任务创建计划失败：{}", e);
                    }
                }
            }
        }
    }

    /**
     * 更新护理服务关系表触发更新护理计划以及增加及删除护理计划
     *
     * @param formInstId 表单实例id
     */
    @Override
    @Async
    @SneakyThrows
    public void updateInfo(String formInstId) {
        // @Async makes Spring run this on a task executor when it is called through the bean, so
        // the caller does not wait. The 2-second pause comes before the source record is read.
        Thread.sleep(2000);
        YDParam ydParam = YDParam.builder()
                                 .formInstId(formInstId)
                                 .build();
        //发送查询指令到钉钉得到当前护理服务信息
        Map formData = ydClient.queryData(ydParam, FORM_QUERY.retrieve_id).getFormData();
        // The detail rows read here are the record's current state. Every plan rebuilt below
        // follows them.
        List<Map> mapList = (List) formData.get("tableField_lo3pmohx");
        LocalDate currentDate = LocalDate.now();
        // firstDayOfNextMonth only sets the end of the delete window, which is next month's last
        // day at 23:59:59.
        LocalDate firstDayOfNextMonth =
                currentDate.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());

        //清除此护理计划
        YDParam ydParamDelete = YDParam.builder()
                                       .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                       .searchFieldJson(JSON.toJSONString(
                                               UtilMap.map("selectField_lo56u5fn, textField_lnyhv5tn, dateField_lred6eoj",
                                                           new Object[]{"待上报", formData.get("textField_lnyhv5tn"),
                                                                        Arrays.asList(
                                                                                UtilDateTime.parse(
                                                                                        currentDate + " 00:00:01",
                                                                                        "yyyy-MM-dd HH:mm:ss"),
                                                                                UtilDateTime.parse(
                                                                                        firstDayOfNextMonth.with(
                                                                                                TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                                        "yyyy-MM-dd HH:mm:ss"))})))
                                       .build();
        // Pending plans of this relation are removed first, from today 00:00:01 to the end of next
        // month. The creation loop below then finds no match for those dates and rebuilds them
        // from the current detail rows, and after the 24th creatNextInfo rebuilds next month. Plans
        // no longer "待上报" are kept, and they still block re-creation through the existence check.
        List<Map> maps = ydService.queryAllFormData(ydParamDelete);
        // Deletes are sent one at a time. A failing delete throws out of forEach and ends the
        // method with plans partly removed and none rebuilt. Because the method is @Async and
        // void, the exception goes to Spring's uncaught-exception handler rather than to the
        // caller.
        maps.forEach(item -> ydClient.operateData(YDParam.builder()
                                                         .formInstanceId(item.get("formInstanceId").toString())
                                                         .build(), FORM_OPERATION.delete));


        int day = currentDate.getDayOfMonth();
        int daysInMonth = currentDate.lengthOfMonth();
        // Same span as creatInfo: today through this month's last day.
        for (int i = 0; i < daysInMonth - day + 1; i++) {
            LocalDate localDate = currentDate.plusDays(i);
            String weekday = localDate.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("zh", "CN"));
            List<Map> maps1 = mapList.stream()
                                     .filter(item -> item.get("selectField_lo3pmohy")
                                                         .equals(weekday.replace("星期", "周")))
                                     .collect(Collectors.toList());

            for (Map map : maps1) {
                // The field mapping matches creatInfo, so rebuilt plans look like plans created
                // the first time.
                Map hashMap = new HashMap();
                hashMap.put("associationFormField_lo3pmohz",
                            JSON.parse(map.get("associationFormField_lo3pmohz_id").toString()));
                hashMap.put("textField_lo3pmoi0", map.get("textField_lo3pmoi0"));
                hashMap.put("textField_lombve2g", map.get("textField_lomchzi3"));
                hashMap.put("textField_lo3pmoi3", map.get("textField_lo3pmoi3"));
                hashMap.put("associationFormField_lo3pmohw",
                            JSON.parse(formData.get("associationFormField_lo3pmohw_id").toString()));
                hashMap.put("textField_lnyhv5tn", formData.get("textField_lnyhv5tn"));
                hashMap.put("selectField_lnyhv5tp", formData.get("selectField_lnyhv5tp"));
                hashMap.put("textField_lnyhv5tr", formData.get("textField_lnyhv5tr"));
                hashMap.put("selectField_lo3pmohy", weekday.replace("星期", "周"));
                hashMap.put("dateField_lred6eoj",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu3"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("dateField_lred6eok",
                            UtilDateTime.parse(String.valueOf(localDate) + " " + map.get("selectField_lr1uxpu4"),
                                               "yyyy-MM-dd HH:mm"));
                hashMap.put("selectField_lqcgsbw2", "未执行");
                hashMap.put("selectField_lo56u5fn", "待上报");
                hashMap.put("textField_lrx0r38x", String.valueOf(localDate));
                hashMap.put("selectField_lr36z6hd", "是");
                hashMap.put("textField_lo55rupj", formData.get("textField_lo55rupj"));
                hashMap.put("textField_lo3pmoi4", map.get("textField_lo3pmoi4"));
                hashMap.put("employeeField_lo3pmoi6", JSON.parse(map.get("employeeField_lo3pmoi6_id").toString()));
                hashMap.put("textField_lpgi8scj", map.get("textField_lo701pwy"));
                hashMap.put("textField_lq9llmhl", formData.get("textField_lop4v4qx"));
                YDParam ydParam1 = YDParam.builder()
                                          .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                          .searchFieldJson(JSON.toJSONString(
                                                  UtilMap.map("dateField_lred6eoj, textField_lnyhv5tn, textField_lombve2g",
                                                              new Object[]{Arrays.asList(
                                                                      UtilDateTime.parse(localDate + " 00:00:01",
                                                                                         "yyyy-MM-dd HH:mm:ss"),
                                                                      UtilDateTime.parse(
                                                                              currentDate.with(
                                                                                      TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                              "yyyy-MM-dd HH:mm:ss")),
                                                                      formData.get("textField_lnyhv5tn"),
                                                                      map.get("textField_lomchzi3")
                                                              })))
                                          .build();
                // The lookup also sees plans the delete kept, those no longer "待上报", so a day with
                // such a plan is not rebuilt.
                List<Map> dataList = ydClient.queryData(ydParam1, FORM_QUERY.retrieve_search_form).getData();
                // This create is not wrapped in try. One failed create ends the method and skips
                // the remaining days and the next-month step.
                if (dataList.size() < 1) {
                    ydClient.operateData(YDParam.builder()
                                                .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                .formDataJson(JSON.toJSONString(hashMap))
                                                .build(), FORM_OPERATION.create);
                }
            }
        }
        // From the 25th on, next month is rebuilt as well. On the 24th or earlier, the pending
        // next-month plans removed above are not recreated by this method.
        if (day > 24) {
            Thread.sleep(2000);
            // This is a direct call within the bean, so it runs on the same async thread after a
            // further 2-second pause.
            creatNextInfo(formInstId);
        }
    }

    /**
     * 更新护理计划信息删除护理计划触发
     */
    @Override
    public void deletePlan(String cId) {
        // Targets plans still in "未执行" whose textField_lnyhv5tn equals cId, dated from today
        // 00:00:01 to next month's last day 23:59:59. Plans dated before today, or with any other
        // selectField_lqcgsbw2 value, are kept.
        LocalDate currentDate = LocalDate.now();
        LocalDate firstDayOfNextMonth =
                currentDate.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());

        //清除可删除护理计划
        YDParam ydParamDelete = YDParam.builder()
                                       .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                       .searchFieldJson(JSON.toJSONString(
                                               UtilMap.map("selectField_lqcgsbw2, textField_lnyhv5tn, dateField_lred6eoj",
                                                           new Object[]{"未执行", cId,
                                                                        Arrays.asList(
                                                                                UtilDateTime.parse(
                                                                                        currentDate + " 00:00:01",
                                                                                        "yyyy-MM-dd HH:mm:ss"),
                                                                                UtilDateTime.parse(
                                                                                        firstDayOfNextMonth.with(
                                                                                                TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                                        "yyyy-MM-dd HH:mm:ss"))})))
                                       .build();
        // An empty result deletes nothing. A failing delete throws out of forEach and leaves the
        // remaining matches in place.
        List<Map> maps = ydService.queryAllFormData(ydParamDelete);
        maps.forEach(item -> ydClient.operateData(YDParam.builder()
                                                         .formInstanceId(item.get("formInstanceId").toString())
                                                         .build(), FORM_OPERATION.delete));

    }

    /**
     * 创建护理计划信息
     * 生成下月的护理计划
     */
    @Override
    public void syncCreatePlan() {
        // Mirrors syncNursePlan over the whole of next month, with the same paging over "正常"
        // records, the 100 ms pause per lookup and the guarded create. Only the span of days and
        // the lookup's end date differ.
        log.info("创建护理计划定时任务Start", new Date());
        //查询所有护理服务关系表中符合条件的数据
        YDParam ydParam = YDParam.builder()
                         .formUuid("FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2")
                         .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lo2b6bvf", "正常")))
                         .build();
        ydParam.setPageSize(1);
        // The count comes from a one-record page, as in syncNursePlan. A total of 0 makes zero
        // pages.
        long totalCount = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getTotalCount();
        float pageSize = 50;
        ydParam.setCurrentPage(1);
        ydParam.setPageSize((int) pageSize);

        // With 120 source records the pages are 1, 2 and 3, since 120 / 50f = 2.4 rounds up to 3.
        for (int page = 1; page <= Math.ceil(totalCount / pageSize); page++) {
            ydParam.setCurrentPage(page);
            List<Map> dataList = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form).getData();
            log.info("dataList:{}-----page:" + page + "---", dataList.size());

            // The date is read per page, so a run that passes a month boundary targets a different
            // next month on its later pages.
            LocalDate currentDate = LocalDate.now();
            LocalDate firstDayOfNextMonth =
                    currentDate.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
            // day is always 1, so the loop below covers every day of next month, for example 28
            // passes for a 28-day month.
            int day = firstDayOfNextMonth.getDayOfMonth();
            int daysInMonth = firstDayOfNextMonth.lengthOfMonth();

            //遍历所有符合条件的护理服务关系表数据
            dataList.forEach(item -> {
                //获取数据-护理服务关系表中formdate
                Map formMap = (Map) item.get("formData");

                //获取明细数据
                List<Map> mapList = (List) formMap.get("tableField_lo3pmohx");
                // Each pass is one day of next month, starting from its 1st.
                for (int i = 0; i <= daysInMonth - day; i++) {
                    //获取此护理服务关系表对应的下月所有日期排班数据
                    LocalDate localDate = firstDayOfNextMonth.plusDays(i);
                    String weekday = localDate.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("zh", "CN"));
                    // Rows whose weekday equals this day's "周" name are kept, and a row missing
                    // selectField_lo3pmohy throws and ends the run.
                    List<Map> maps = mapList.stream()
                                            .filter(items -> items.get("selectField_lo3pmohy")
                                                                 .equals(weekday.replace("星期", "周")))
                                            .collect(Collectors.toList());

                    for (Map map : maps) {
                        Map hashMap = new HashMap();
                        try {
                            // Same 100 ms pause per lookup as syncNursePlan, and an interrupt ends
                            // the run the same way.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        //查询是否存在对应护理服务关系表存在下月对应日期数据
                        YDParam ydParam1 = YDParam.builder()
                                                  .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                  .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                                          "dateField_lred6eoj, textField_lnyhv5tn, textField_lombve2g",
                                                          new Object[]{
                                                                  Arrays.asList(UtilDateTime.parse(localDate + " 00:00:01", "yyyy-MM-dd HH:mm:ss"),
                                                                                UtilDateTime.parse(
                                                                                        localDate.with(TemporalAdjusters.lastDayOfMonth()) + " 23:59:59",
                                                                                        "yyyy-MM-dd HH:mm:ss")),
                                                                  formMap.get("textField_lnyhv5tn"),
                                                                  map.get("textField_lomchzi3")})))
                                                  .build();
                        // The lookup ends at localDate's month end, which is next month's last
                        // day, so it checks exactly the month being filled from this day on.
                        List<Map> dataLists = ydClient.queryData(ydParam1, FORM_QUERY.retrieve_search_form)
                                                             .getData();
                        // A plan is created only when the lookup returns nothing for this record
                        // and row.
                        if (dataLists.size() < 1) {
                            //护理计划赋值
                            hashMap.put("associationFormField_lo3pmohz",
                                        JSON.parse(map.get("associationFormField_lo3pmohz_id").toString()));
                            hashMap.put("textField_lo3pmoi0", map.get("textField_lo3pmoi0"));
                            hashMap.put("textField_lombve2g", map.get("textField_lomchzi3"));
                            hashMap.put("textField_lo3pmoi3", map.get("textField_lo3pmoi3"));
                            hashMap.put("associationFormField_lo3pmohw",
                                        JSON.parse(formMap.get("associationFormField_lo3pmohw_id").toString()));
                            hashMap.put("textField_lnyhv5tn", formMap.get("textField_lnyhv5tn"));
                            hashMap.put("selectField_lnyhv5tp", formMap.get("selectField_lnyhv5tp"));
                            hashMap.put("textField_lnyhv5tr", formMap.get("textField_lnyhv5tr"));
                            hashMap.put("selectField_lo3pmohy", weekday.replace("星期", "周"));
                            hashMap.put("dateField_lred6eoj", UtilDateTime.parse(
                                    localDate + " " + map.get("selectField_lr1uxpu3"),
                                    "yyyy-MM-dd HH:mm"));
                            hashMap.put("dateField_lred6eok", UtilDateTime.parse(
                                    localDate + " " + map.get("selectField_lr1uxpu4"),
                                    "yyyy-MM-dd HH:mm"));
                            hashMap.put("selectField_lqcgsbw2", "未执行");
                            hashMap.put("selectField_lo56u5fn", "待上报");
                            hashMap.put("textField_lrx0r38x", String.valueOf(localDate));
                            hashMap.put("selectField_lr36z6hd", "是");
                            hashMap.put("textField_lo55rupj", formMap.get("textField_lo55rupj"));
                            hashMap.put("textField_lo3pmoi4", map.get("textField_lo3pmoi4"));
                            hashMap.put("employeeField_lo3pmoi6",
                                        JSON.parse(map.get("employeeField_lo3pmoi6_id").toString()));
                            hashMap.put("textField_lpgi8scj", map.get("textField_lo701pwy"));
                            hashMap.put("textField_lq9llmhl", formMap.get("textField_lop4v4qx"));

                            // A failed create is logged with its map and skipped. Earlier
                            // failures, such as a missing _id value, are not caught and stop the
                            // run.
                            try {
                                ydClient.operateData(YDParam.builder()
                                                            .formUuid("FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM")
                                                            .formDataJson(JSON.toJSONString(hashMap))
                                                            .build(), FORM_OPERATION.create);
                            } catch (Exception e) {
                                log.info("异常数据{}", hashMap, e);
                            }
                        }
                    }
                }
            });
        }
        log.info("创建护理计划定时任务end", new Date());
    }
}
