package com.syvono.service.aliwork;

import com.syvono.server.aliwork.YDConf.FORM_QUERY;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.aliwork.YDResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YDService {

    @Autowired
    private YDClient ydClient;

    /**
     * 逐页查询所有符合条件的数据, 每条含 formInstanceId 与 formData
     */
    public List<Map> queryAllFormData(YDParam ydParam) {
        List<Map> dataList = new ArrayList<>();
        ydParam.setPageSize(100);
        for (int page = 1; ; page++) {
            ydParam.setCurrentPage(page);
            YDResult result = ydClient.queryData(ydParam, FORM_QUERY.retrieve_search_form);
            dataList.addAll(result.getData());
            if (result.getData().isEmpty() || dataList.size() >= result.getTotalCount()) {
                return dataList;
            }
        }
    }

    /**
     * 所有符合条件数据的 formData, 实例id 放入 instanceId
     */
    public List<Map> queryFormData_all(YDParam ydParam) {
        return queryAllFormData(ydParam).stream().map(item -> {
            Map formData = (Map) item.get("formData");
            formData.put("instanceId", item.get("formInstanceId"));
            return formData;
        }).collect(Collectors.toList());
    }
}
