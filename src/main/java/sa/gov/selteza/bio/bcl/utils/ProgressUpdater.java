/*
 * insert returns an index used by later percentage and text-status updates.
 */
package sa.gov.selteza.bio.bcl.utils;

public interface ProgressUpdater {

    int insert(ProgressStatus progressStatus);

    void updateDownloadAction(int actionIndex, double progress);

    void updateTextStatusAction(int actionIndex, String status);
}
