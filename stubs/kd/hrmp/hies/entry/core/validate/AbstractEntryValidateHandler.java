// Stand-in of the host platform: base of a validator of imported entry rows.
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractEntryValidateHandler {
    public abstract ValidatorOrderEnum setValidatorRole();

    /** Checks the rows; writes a row log for each problem and may write values back into a row. */
    public abstract void validate(List<ImportBillData> dataEntities, ImportLog importLog);
}
