// Starts the stand-in servers (API server and OSS) once per run on 127.0.0.1 and points the
// module's settings at them: the system properties uavpilot.api.url and uavpilot.oss.endpoint.
package server;

import java.io.IOException;

public class LocalServers {
    private static ApiServer api;

    public static synchronized void start() throws IOException {
        if (api == null) {
            api = new ApiServer(0);
            System.setProperty("uavpilot.api.url", api.url());
            System.setProperty("uavpilot.oss.endpoint", new OssServer(0).url());
        }
    }
}
