package com.syvono.server.common;

/**
 * 业务异常, 如宜搭接口返回错误
 */
public class McException extends RuntimeException {

    public McException(String message) {
        super(message);
    }
}
