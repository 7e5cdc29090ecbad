package com.syvono.server.aliwork;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 宜搭表单查询结果: 搜索时为 totalCount 与 data(每条含 formInstanceId 与 formData), 按id查询时为 formData
 */
@Data
public class YDResult {

    private long totalCount;

    private List<Map> data;

    private Map formData;
}
