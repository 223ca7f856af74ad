/*
 * A callback that a long-running call polls to learn whether to stop.
 */
package sa.gov.selteza.bio.bcl.utils;

public interface CancelCommand {

    boolean isCanceled();
}
