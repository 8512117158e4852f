/*
 * Runs one FTP session on the shared HTTP thread pool and reports back through the shared
 * main-thread handler. The session connects, logs in, switches to passive binary mode, downloads
 * each local and remote pair in turn, then logs out. The first error of any kind ends the session,
 * and its text becomes the result.
 */
package com.bravonor.bta500.lib.common;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * FTP transfer off the main thread. execute takes the server (host, or host:port), user,
 * password, the action (only "download" is used), then pairs of local path and remote path. The listener gets
 * "success" on the main thread, or the error text.
 */
public class AsyncFtpClient {
    public interface TaskListener {
        void onFinished(String result);
    }

    private final TaskListener listener;

    public AsyncFtpClient(TaskListener listener) {
        this.listener = listener;
    }

    public void execute(String... params) {
        AsyncHttpClient.executor.execute(() -> {
            String result;
            FTPClient ftp = new FTPClient();
            try {
                // With no colon the whole value is the host and the standard FTP port is used; a
                // port that is not a number throws, and the catch reports it.
                String[] server = params[0].split(":");
                ftp.setConnectTimeout(10000);
                ftp.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : FTP.DEFAULT_PORT);
                // Login is only tried after a positive connect reply, and either failure reports
                // the server's last reply text.
                if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(params[1], params[2])) {
                    throw new Exception(ftp.getReplyString().trim());
                }
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                // Pairs start at index 4, after server, user, password and action, and i + 1 <
                // length skips a trailing path with no partner; eight params give the pairs at 4
                // and 6.
                for (int i = 4; i + 1 < params.length; i += 2) {
                    try (OutputStream out = new FileOutputStream(params[i])) {
                        if (!ftp.retrieveFile(params[i + 1], out)) {
                            // A failed download stops the loop, so later pairs are not fetched.
                            throw new Exception(params[i + 1] + ": " + ftp.getReplyString().trim());
                        }
                    }
                }
                ftp.logout();
                result = "success";
            } catch (Exception e) {
                // Some exceptions carry no message, so their toString is reported instead of null.
                result = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                try {
                    // Disconnect runs on every path; its own failure is ignored because the result
                    // is already set.
                    ftp.disconnect();
                } catch (Exception ignored) {
                }
            }
            // The lambda needs an effectively final copy of result.
            final String answer = result;
            AsyncHttpClient.mainHandler.post(() -> listener.onFinished(answer));
        });
    }
}
