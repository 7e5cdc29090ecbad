package com.syvono.server.aliwork;

import com.alibaba.fastjson.JSON;
import com.syvono.utils.UtilMap;

import java.util.Collections;

public class YDConf {

    public enum FORM_QUERY {
        retrieve_id, retrieve_search_form
    }

    public enum FORM_OPERATION {
        create, update, delete
    }

    /**
     * 关联表单字段的值
     *
     * @param isProcess 关联的是流程表单还是普通表单
     */
    public static String associationForm(String appType, String formUuid, String instanceId, String title, String subTitle, boolean isProcess) {
        return JSON.toJSONString(Collections.singletonList(UtilMap.map("appType, formUuid, instanceId, title, subTitle, formType",
                appType, formUuid, instanceId, title, subTitle, isProcess ? "process" : "receipt")));
    }
}
