/*
 * Two cron jobs that call YBJService: monthly plan creation and a plan status sync that repeats
 * during two early-morning hours. The configuration is registered only when the spel.scheduling
 * property is set. Each job catches every exception and prints its stack trace, so a failure ends
 * only that run.
 */
package com.syvono.yibaoju.schedule;

import com.syvono.yibaoju.service.YBJService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling")
public class ScheduleTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduleTask.class);


    @Autowired
    private YBJService ybjService;

    /**
     * 每月25日定时创建护理计划
     */
    @Scheduled(cron = "0 5 0 25 * ?")
    public void syncCreatePlan() {
        try {
            ybjService.syncCreatePlan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 定时同步护理计划状态
     */
    @Scheduled(cron = " 0 0/20 1,4 * * ? ")
    public void syncDingTalkStatus() {
        try {
            ybjService.syncUpdatePlanStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
