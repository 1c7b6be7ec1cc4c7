// Starts the two stand-in servers (catalogue on 8180, reports on 8181 under /api/v1/) that replace
// https://www.appgallery.example/ and https://www.reports.example/api/v1/ on this machine.
package stubserver;

public class StubServers {

    public static void main(String[] args) throws Exception {
        CatalogueServer catalogue = CatalogueServer.start(8180);
        ReportsServer reports = ReportsServer.start(8181);
        System.out.println("catalogue stand-in: http://127.0.0.1:" + catalogue.port() + "/");
        System.out.println("reports stand-in:   http://127.0.0.1:" + reports.port() + "/api/v1/");
    }
}
