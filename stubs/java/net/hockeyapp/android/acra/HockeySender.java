// Stand-in for the HockeyApp SDK class net.hockeyapp.android.acra.HockeySender: a plain local
// stand-in, not the real library. An ACRA 4.2.3 report sender that uploads nothing: each report is
// written in ACRA's properties format to hockeyapp-reports/<time>-<n>.report under java.io.tmpdir
// (on Android the app's cache dir), where CrashReportData.load can read it back.
package net.hockeyapp.android.acra;

import org.acra.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class HockeySender implements ReportSender {
    private static final AtomicInteger reportCount = new AtomicInteger();

    private final String appId;

    public HockeySender(String appId) {
        this.appId = appId;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        // Keeps the report as a local file. The SDK's sender posts it to the HockeyApp service
        // instead.
        File dir = new File(System.getProperty("java.io.tmpdir"), "hockeyapp-reports");
        File file = new File(dir, System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".report");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                report.store(out, "HockeyApp app id: " + appId);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ReportSenderException("Cannot keep the report in " + file, e);
        }
    }
}
