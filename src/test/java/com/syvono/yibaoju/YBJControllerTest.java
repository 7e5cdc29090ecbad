package com.syvono.yibaoju;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDConf.FORM_OPERATION;
import com.syvono.server.aliwork.YDConf.FORM_QUERY;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilMap;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job over HTTP, against the YiDa stand-in; expectations follow from today's date.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spel.scheduling=false")
class YBJControllerTest {

    static final String APP = "APP_YIDJ71B8QORD2YHNZ26Q";
    static final String RELATION_FORM = "FORM-RK966E7105DFD27FA7EQHAOH9IFS2RN6MP3OL2";
    static final String PLAN_FORM = "FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM";
    static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    final LocalDate today = LocalDate.now();
    final LocalDate monthEnd = today.with(TemporalAdjusters.lastDayOfMonth());
    final LocalDate nextMonth = monthEnd.plusDays(1);
    final LocalDate nextMonthEnd = nextMonth.with(TemporalAdjusters.lastDayOfMonth());
    final boolean afterThe24th = today.getDayOfMonth() > 24;

    /** Row A on today's weekday, row B two days on. */
    final List<Map<String, Object>> rows = List.of(row(today, "A", "08:30", "09:30"), row(today.plusDays(2), "B", "14:00", "15:00"));

    @Autowired
    TestRestTemplate rest;

    @Autowired
    YDClient ydClient;

    @Autowired
    YDService ydService;

    @DynamicPropertySource
    static void yida(DynamicPropertyRegistry registry) {
        registry.add("yida.url", YidaStandIn::url);
    }

    @Test
    void temporaryUrlAnswersYidasTemporaryUrl() {
        Map answer = rest.postForObject("/temporaryUrl", Map.of("url", "https://files.example/a.png"), Map.class);
        assertEquals(0, answer.get("code"));
        assertTrue(answer.get("data").toString().matches("https://files\\.example/a\\.png\\?.*signature=.+"));
    }

    @Test
    void createPlanForNewRelationFillsTheMonthOnce() {
        String id = seedRelation("C-new", "正常");
        List<String> expected = afterThe24th ? concat(expected(today, monthEnd, rows), expected(nextMonth, nextMonthEnd, rows))
                : expected(today, monthEnd, rows);
        call("/createPlan", "status", "1", "formInstId", id);
        assertEquals(expected, planKeys("C-new"));

        Map plan = plans("C-new").get(0);
        UtilMap.map("selectField_lqcgsbw2, selectField_lo56u5fn, selectField_lr36z6hd, textField_lo3pmoi0, textField_lo55rupj, employeeField_lo3pmoi6, associationFormField_lo3pmohz, associationFormField_lo3pmohw",
                "未执行", "待上报", "是", "助浴", "张三", List.of("user-A"), List.of("FINST-ITEM-A"), List.of("FINST-ELDER"))
                .forEach((field, value) -> assertEquals(value, plan.get(field), field));

        call("/createPlan", "status", "1", "formInstId", id);
        assertEquals(expected, planKeys("C-new"));
    }

    @Test
    void createPlanAfterChangeRebuildsThePlansFromTheRows() throws InterruptedException {
        String id = seedRelation("C-change", "正常");
        call("/createPlan", "status", "1", "formInstId", id);
        List<Map<String, Object>> changed = List.of(row(today, "A", "10:00", "11:00"));
        ydClient.operateData(YDParam.builder().formInstanceId(id).updateFormDataJson(JSON.toJSONString(UtilMap.map("tableField_lo3pmohx", changed))).build(),
                FORM_OPERATION.update);

        call("/createPlan", "status", "2", "formInstId", id);
        List<String> expected = afterThe24th ? concat(expected(today, monthEnd, changed), expected(nextMonth, nextMonthEnd, changed))
                : expected(today, monthEnd, changed);
        for (int i = 0; i < 60 && !expected.equals(planKeys("C-change")); i++) {
            Thread.sleep(250);
        }
        assertEquals(expected, planKeys("C-change"));
    }

    @Test
    void deletePlanPausesAndResumesARelation() {
        String id = seedRelation("C-pause", "正常");
        call("/createPlan", "status", "1", "formInstId", id);
        update(plans("C-pause").get(0).get("instanceId"), "selectField_lqcgsbw2", "已执行");
        List<String> thisMonth = expected(today, monthEnd, rows);
        List<String> bothMonths = concat(thisMonth, expected(nextMonth, nextMonthEnd, rows));

        // 1: only 未执行 plans go
        call("/deletePlan", "code", "1", "cId", "C-pause");
        assertEquals(expected(today, today, rows), planKeys("C-pause"));

        // 2 and other (deleted and rebuilt): next month only after the 24th
        call("/deletePlan", "code", "2", "cId", "C-pause");
        assertEquals(afterThe24th ? bothMonths : thisMonth, planKeys("C-pause"));

        call("/deletePlan", "code", "3", "cId", "C-pause");
        assertEquals(afterThe24th ? bothMonths : thisMonth, planKeys("C-pause"));

        int planCount = ydService.queryAllFormData(YDParam.builder().formUuid(PLAN_FORM).build()).size();
        call("/deletePlan", "code", "2", "cId", "C-unknown");
        assertEquals(planCount, ydService.queryAllFormData(YDParam.builder().formUuid(PLAN_FORM).build()).size());
    }

    @Test
    void updateWritesEachRowsLinkAndEmployeesBack() {
        String id = seedRelation("C-links", "正常");
        assertEquals(0, rest.getForObject("/update", Map.class).get("code"));

        List<Map> details = (List<Map>) ydClient.queryData(YDParam.builder().formInstId(id).build(), FORM_QUERY.retrieve_id).getFormData().get("tableField_lo3pmohx");
        assertEquals(2, details.size());
        for (Map row : details) {
            Object key = row.get("textField_lomchzi3");
            assertEquals(List.of("user-" + key), row.get("employeeField_lo3pmoi6"));
            assertEquals(association(RELATION_FORM, "FINST-SERVICE-" + key, "服务" + key), JSON.parse(row.get("associationFormField_lo3pmohz").toString()));
        }
    }

    @Test
    void syncCreatePlanFillsThisMonthForActiveRelationsOnly() {
        seedRelation("C-active", "正常");
        seedRelation("C-paused", "暂停");
        call("/syncCreatePlan");
        call("/syncCreatePlan");
        assertEquals(expected(today, monthEnd, rows), planKeys("C-active"));
        assertEquals(List.of(), planKeys("C-paused"));
    }

    @Test
    void updatePlanNamePointsTheCheckInAtTheRenamedPlan() {
        String plan = YidaStandIn.create(ydClient, PLAN_FORM, UtilMap.map("textField_lnyhv5tn", "C-check"));
        String checkIn = YidaStandIn.create(ydClient, PLAN_FORM, UtilMap.map("textField_lnyhv5tn", "C-check"));
        call("/updatePlanName", "relevanceInstanceId", plan, "titleName", "周四 助浴", "currentInstanceId", checkIn);

        Map formData = ydClient.queryData(YDParam.builder().formInstId(checkIn).build(), FORM_QUERY.retrieve_id).getFormData();
        assertEquals(association(PLAN_FORM, plan, "周四 助浴"), JSON.parse(formData.get("associationFormField_lpgi5wv5").toString()));
    }

    @Test
    void testFillsEveryDayOfNextMonth() {
        seedRelation("C-next", "正常");
        assertEquals(0, rest.getForObject("/test", Map.class).get("code"));
        assertEquals(expected(nextMonth, nextMonthEnd, rows), planKeys("C-next"));
    }

    @Test
    void yidaErrorAnswerBecomesMcException() {
        McException e = assertThrows(McException.class, () -> ydClient.queryData(YDParam.builder().formInstId("FINST-NONE").build(), FORM_QUERY.retrieve_id));
        assertEquals("no form instance FINST-NONE", e.getMessage());
    }

    private void call(String path, String... params) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        assertEquals(0, rest.postForObject(path, form, Map.class).get("code"));
    }

    private String seedRelation(String cId, String state) {
        return YidaStandIn.create(ydClient, RELATION_FORM, UtilMap.map("textField_lnyhv5tn, selectField_lo2b6bvf, associationFormField_lo3pmohw_id, textField_lo55rupj, tableField_lo3pmohx",
                cId, state, List.of("FINST-ELDER"), "张三", rows));
    }

    private static Map<String, Object> row(LocalDate day, String key, String start, String end) {
        return UtilMap.map("selectField_lo3pmohy, selectField_lr1uxpu3, selectField_lr1uxpu4, textField_lomchzi3, textField_lo3pmoi0, employeeField_lo3pmoi6_id, associationFormField_lo3pmohz_id, textField_lrvtfzng, textField_lrvtfznf",
                weekday(day), start, end, key, "助浴", List.of("user-" + key), List.of("FINST-ITEM-" + key), "FINST-SERVICE-" + key, "服务" + key);
    }

    private void update(Object formInstanceId, String field, Object value) {
        ydClient.operateData(YDParam.builder().formInstanceId(formInstanceId.toString()).updateFormDataJson(JSON.toJSONString(UtilMap.map(field, value))).build(),
                FORM_OPERATION.update);
    }

    private static String weekday(LocalDate day) {
        return WEEKDAYS[day.getDayOfWeek().getValue() - 1];
    }

    /** "date weekday row start end" for each day from..to and each row on that weekday, sorted. */
    private static List<String> expected(LocalDate from, LocalDate to, List<Map<String, Object>> rows) {
        List<String> keys = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (Map<String, Object> row : rows) {
                if (weekday(day).equals(row.get("selectField_lo3pmohy"))) {
                    keys.add(day + " " + weekday(day) + " " + row.get("textField_lomchzi3") + " " + day.atTime(LocalTime.parse(row.get("selectField_lr1uxpu3").toString()))
                            + " " + day.atTime(LocalTime.parse(row.get("selectField_lr1uxpu4").toString())));
                }
            }
        }
        return keys.stream().sorted().collect(Collectors.toList());
    }

    private List<Map> plans(String cId) {
        return ydService.queryFormData_all(YDParam.builder().formUuid(PLAN_FORM).searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lnyhv5tn", cId))).build());
    }

    private List<String> planKeys(String cId) {
        return plans(cId).stream().map(plan -> plan.get("textField_lrx0r38x") + " " + plan.get("selectField_lo3pmohy") + " " + plan.get("textField_lombve2g")
                + " " + localTime(plan.get("dateField_lred6eoj")) + " " + localTime(plan.get("dateField_lred6eok"))).sorted().collect(Collectors.toList());
    }

    private static LocalDateTime localTime(Object epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) epochMillis).longValue()), ZoneId.systemDefault());
    }

    private static List<String> concat(List<String> first, List<String> second) {
        List<String> both = new ArrayList<>(first);
        both.addAll(second);
        return both;
    }

    private static Object association(String formUuid, String instanceId, String title) {
        return JSON.parse(JSON.toJSONString(List.of(UtilMap.map("appType, formUuid, instanceId, title, subTitle, formType", APP, formUuid, instanceId, title, "", "receipt"))));
    }
}
