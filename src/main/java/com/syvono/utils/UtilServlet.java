package com.syvono.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UtilServlet {

    /**
     * 请求参数(查询串或表单), 每个参数取第一个值
     */
    public static Map<String, String> getParamMap(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> map.put(name, values[0]));
        return map;
    }
}
