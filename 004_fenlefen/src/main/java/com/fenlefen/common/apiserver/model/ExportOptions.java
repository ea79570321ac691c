/*
 * Carries the choices for exporting applications: the target file name, the password that encrypts
 * the output, the chosen application ids, and three flags that include quotas, OAuth credentials
 * and API keys. Unlike the stored models, it isn't Serializable and has no storage annotations.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.util.List;

@Summary(value = "Options available on export of applications")
@Description("A set of options which can be set when exporting applications to a file, including the password "
        + "used to encrypt the resulting export, export elements: apikeys, oauth & quotas.")
public class ExportOptions {
	
    @Summary(value = "The name of the file that the exported applications will be wrote to")
    @SampleValue(value = "export.dat")
    public String filename;
    
    @Summary(value = "Password value which will be use to encrypt the output stream for the export")
    @SampleValue(value = "1223425")
    public String  password;
    
    @Summary(value = "List of the application ids that was chosen for export")
    @SampleValue(value = "[c95b7c70-fe01-4e31-8f1f-cdd977812d7d]")
    public List<String> appIds;
    
    @Summary(value = "Flag to indicate if api quota information is to be included in the export")
    @SampleValue(value = "false")
    public boolean quota;
    
    @Summary(value = "Flag to indicate if oauth credentials are to be included in the export")
    @SampleValue(value = "true")
    public boolean oauth;
    
    @Summary(value = "Flag to indicate if api keys are to be included in the export")
    @SampleValue(value = "false")
    public boolean apikeys;
    

    /**
     * Leaves filename, password and appIds null and all three flags false; callers fill in the
     * public fields afterwards.
     */
    public ExportOptions() {
    }
    
    /**
     * Keeps the appIds reference as given, so later changes to the caller's list show up here.
     */
    public ExportOptions(String filename, String password, List<String> appIds, boolean quota, boolean oauth, boolean apikeys ) {
        this.filename = filename;
        this.password = password;
        this.appIds = appIds;
        this.quota = quota;
        this.oauth = oauth;
        this.apikeys = apikeys;
    }
}
