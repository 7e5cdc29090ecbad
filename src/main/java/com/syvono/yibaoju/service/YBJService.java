/*
 * Plan operations called by YBJController and ScheduleTask, keyed by form instance id or cId
 * strings.
 */
package com.syvono.yibaoju.service;

public interface YBJService {

    void syncNursePlan();

    void syncUpdatePlanStatus();

    void creatInfo(String formInstId);

    void creatNextInfo(String formInstId);

    void updateInfo(String formInstId);

    void deletePlan(String cId);

    void syncCreatePlan();

}
