package com.syvono.server.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口统一返回结果, code 为 0 表示成功
 */
@Data
@AllArgsConstructor
public class McR {

    private int code;

    private String msg;

    private Object data;

    public static McR success() {
        return success(null);
    }

    public static McR success(Object data) {
        return new McR(0, "success", data);
    }
}
