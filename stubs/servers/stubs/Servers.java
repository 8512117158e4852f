/*
 * Starts the stand-ins for the app's outside servers on this machine: the web API with the HTTP
 * config server, the label printer, and Apache FtpServer serving the same config files. The
 * config files are written at start so that they point the app at these ports.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.Servers
 */
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class Servers {
    public static final String FTP_USER = "bta";
    public static final String FTP_PASSWORD = "bta500";
    public static final String CONFIG_PATH = "config";

    public WebApiStub webApi;
    public PrinterStub printer;
    public FtpServer ftp;
    public int webPort, printerPort, ftpPort;

    /** Port 0 takes any free port. */
    public Servers start(File workDir, int webPort, int printerPort, int ftpPort) throws Exception {
        File config = new File(workDir, CONFIG_PATH);
        config.mkdirs();
        webApi = new WebApiStub(new File("stubs/seed.json"), config);
        this.webPort = webApi.start(webPort);
        printer = new PrinterStub(new File(workDir, "printed.txt"));
        this.printerPort = printer.start(printerPort);

        StringBuilder users = new StringBuilder();
        webApi.rows("nst_user_master").forEach(u -> users.append(u.optString("id")).append(',').append(u.optString("name")).append('\n'));
        Files.write(new File(config, "UserInfo.csv").toPath(), users.toString().getBytes(StandardCharsets.UTF_8));
        String mngInfo = "web_api,http://127.0.0.1:" + this.webPort + "/api\nshift_code,A|B|\n"
                + "printer_server_ip,127.0.0.1\nprinter_server_port," + this.printerPort + "\n";
        Files.write(new File(config, "MngInfo.csv").toPath(), mngInfo.getBytes(StandardCharsets.UTF_8));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(workDir.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        this.ftpPort = factory.getListener("default").getPort();
        return this;
    }

    public void stop() throws Exception {
        ftp.stop();
        printer.stop();
        webApi.stop();
    }

    public static void main(String[] args) throws Exception {
        File workDir = Files.createTempDirectory("bta500-stubs").toFile();
        Servers servers = new Servers().start(workDir,
                args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 9100,
                args.length > 2 ? Integer.parseInt(args[2]) : 2121);
        System.out.println("web API:  http://127.0.0.1:" + servers.webPort + "/api/<file>.php");
        System.out.println("HTTP config: server http://127.0.0.1:" + servers.webPort + ", path " + CONFIG_PATH);
        System.out.println("printer:  127.0.0.1:" + servers.printerPort + " (printed labels: " + new File(workDir, "printed.txt") + ")");
        System.out.println("FTP config: server 127.0.0.1:" + servers.ftpPort + ", user " + FTP_USER + ", password " + FTP_PASSWORD + ", path " + CONFIG_PATH);
        System.out.println("Press Ctrl+C to stop.");
        Thread.currentThread().join();
    }
}
