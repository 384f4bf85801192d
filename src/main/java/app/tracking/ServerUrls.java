/*
 * Constant endpoint tables: three collector base URLs for each of the default, Cn and V2 sets,
 * plus a list of NTP host names. SdkConfig takes index 0 of each collector array as its starting
 * URL.
 */
package app.tracking;

public class ServerUrls {
    public static final String[] trackUrls = {
            "https://e5log1.collector.example/track/app/",
            "https://e5log2.collector.example/track/app/",
            "https://e5log3.collector.example/track/app/"
    };
    public static final String[] trackUrlsCn = {
            "https://e5log1.collector-cn.example/track/app/",
            "https://e5log2.collector-cn.example/track/app/",
            "https://e5log3.collector-cn.example/track/app/"
    };
    public static final String[] trackUrlsV2 = {
            "https://e3log1.collector.example/track/v2/",
            "https://e3log2.collector.example/track/v2/",
            "https://e3log3.collector.example/track/v2/"
    };
    public static final String[] ntpServers = {
            "ntp.aliyun.com",
            "ntp.tencent.com",
            "time.google.com",
            "time.windows.com",
            "time.apple.com",
    };
}
