package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;

/**
 * The setup instructions for one client, as the URLs of its steps in order.
 */
public class MDRSSetupInstruction {

    private List<String> stepUrls;

    public List<String> getStepUrls() {
        return stepUrls;
    }
}
