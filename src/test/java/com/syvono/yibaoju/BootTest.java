package com.syvono.yibaoju;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilMap;
import com.syvono.yibaoju.schedule.ScheduleTask;
import com.syvono.yibaoju.service.YBJService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootTest {

    static final String PLAN_FORM = "FORM-IY966L71PJ8FV10D61M1HBHU6FB320M2765OLM";

    @Test
    void bootStartsTheServiceWhoseScheduleReportsTodaysPlans() {
        try (ConfigurableApplicationContext context = SpringApplication.run(Boot.class, "--server.port=0", "--yida.url=" + YidaStandIn.url())) {
            assertTrue(((WebServerApplicationContext) context).getWebServer().getPort() > 0);
            assertEquals(2, context.getBean(ScheduledTaskHolder.class).getScheduledTasks().size());
            // @Async works through a proxy
            assertTrue(AopUtils.isAopProxy(context.getBean(YBJService.class)));

            // 51 pending plans today take two rounds of 50; yesterday's and tomorrow's stay pending
            LocalDate today = LocalDate.now();
            for (int i = 0; i < 51; i++) {
                seedPlan(context, today);
            }
            seedPlan(context, today.minusDays(1));
            seedPlan(context, today.plusDays(1));
            context.getBean(ScheduleTask.class).syncDingTalkStatus();

            List<Map> plans = context.getBean(YDService.class).queryFormData_all(YDParam.builder().formUuid(PLAN_FORM)
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lnyhv5tn", "C-report"))).build());
            Map<Object, List<Object>> datesByStatus = plans.stream().collect(Collectors.groupingBy(plan -> plan.get("selectField_lo56u5fn"),
                    Collectors.mapping(plan -> plan.get("textField_lrx0r38x"), Collectors.toList())));
            assertEquals(Collections.nCopies(51, today.toString()), datesByStatus.get("已上报"));
            assertEquals(List.of(today.minusDays(1).toString(), today.plusDays(1).toString()), datesByStatus.get("待上报"));
        }
    }

    private static void seedPlan(ConfigurableApplicationContext context, LocalDate day) {
        YidaStandIn.create(context.getBean(YDClient.class), PLAN_FORM, UtilMap.map("textField_lnyhv5tn, textField_lrx0r38x, selectField_lo56u5fn, dateField_lred6eoj",
                "C-report", day.toString(), "待上报", day.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
    }
}
