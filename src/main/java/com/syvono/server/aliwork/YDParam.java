package com.syvono.server.aliwork;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 宜搭表单接口参数, 为空的字段不发送
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class YDParam {

    private String formUuid;

    private String formInstId;

    private String formInstanceId;

    private String searchFieldJson;

    private String formDataJson;

    private String updateFormDataJson;

    private Integer currentPage;

    private Integer pageSize;
}
