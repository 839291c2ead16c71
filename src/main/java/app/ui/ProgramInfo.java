/*
 * Read-only contract for a program's numeric id and its list of time periods.
 */
package app.ui;

import java.util.List;

public interface ProgramInfo {
    long getProgramId();

    List getTimePeriods();
}
