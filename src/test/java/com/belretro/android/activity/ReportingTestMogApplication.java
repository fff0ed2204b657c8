package com.belretro.android.activity;

import com.belretro.android.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The host's application with MogApplication's crash-report configuration: ACRA reads it from the class of the
 * running application, and under the host that is a subclass, which does not inherit the annotation.
 */
@ReportsCrashes(formKey = "",
        formUri = "http://crashreports.example/v2/buglog/report",
        forceCloseDialogAfterToast = false,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
        )
public class ReportingTestMogApplication extends TestMogApplication {
}
