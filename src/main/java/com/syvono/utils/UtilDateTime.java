package com.syvono.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class UtilDateTime {

    /**
     * 按格式解析为本地时区的时间, 不符合格式时抛出 DateTimeParseException
     */
    public static Date parse(String text, String pattern) {
        return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern)).atZone(ZoneId.systemDefault()).toInstant());
    }
}
