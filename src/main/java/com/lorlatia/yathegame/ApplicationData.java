/*
 * Process-wide state that dialogs read: the ud sent in payment URLs, a user, and the report
 * reasons with the mode ReportDialog uses to show them.
 */
package com.lorlatia.yathegame;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ApplicationData extends Application {
    public String ud = "";
    public Classes.User user = null;
    public int reportShowType = 0;
    public List<Classes.ReportReason> reportReasons = new ArrayList<>();
}
