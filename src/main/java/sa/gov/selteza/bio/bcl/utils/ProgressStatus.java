/*
 * An immutable value for one progress action: its name, its kind and its status text, as passed to
 * a progress updater's insert.
 */
package sa.gov.selteza.bio.bcl.utils;

public class ProgressStatus {

    private final String action;
    private final String actionType;
    private final String status;

    public ProgressStatus(String action, String actionType, String status) {

        this.action = action;
        this.actionType = actionType;
        this.status = status;
    }

    public String getAction() {

        return action;
    }

    public String getActionType() {

        return actionType;
    }

    public String getStatus() {

        return status;
    }
}
