package com.syvono.yibaoju;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDConf.FORM_OPERATION;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Runs stubs/yida-server.js once for the whole test run, on a free port.
 */
class YidaStandIn {

    private static String url;

    @SneakyThrows
    static synchronized String url() {
        if (url == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process process = new ProcessBuilder("node", "stubs/yida-server.js", String.valueOf(port)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // the stand-in prints one line once it listens
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            url = "http://127.0.0.1:" + port;
        }
        return url;
    }

    static String create(YDClient ydClient, String formUuid, Map<String, Object> formData) {
        return ydClient.operateData(YDParam.builder().formUuid(formUuid).formDataJson(JSON.toJSONString(formData)).build(), FORM_OPERATION.create);
    }
}
