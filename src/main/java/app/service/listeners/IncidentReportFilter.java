/*
 * Accepts only file names that start with incidentReport_ and end with .awb, for example
 * incidentReport_1.awb; the service passed to the constructor is not kept.
 */
package app.service.listeners;

import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import java.io.File;
import java.io.FilenameFilter;

public class IncidentReportFilter implements FilenameFilter {

    public IncidentReportFilter(ReportJobIntentService service) {
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("incidentReport_") && name.endsWith(".awb");
    }
}
