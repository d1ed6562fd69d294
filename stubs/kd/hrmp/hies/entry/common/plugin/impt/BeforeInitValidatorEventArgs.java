// Stand-in of the host platform: lets an import plug-in set its validators.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EnumMap;
import java.util.Map;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators =
            new EnumMap<>(EntryValidatorEnum.class);

    public void setValidator(EntryValidatorEnum kind, AbstractEntryValidateHandler validator) {
        validators.put(kind, validator);
    }

    /** The validator set for that kind, or null. */
    public AbstractEntryValidateHandler getValidator(EntryValidatorEnum kind) {
        return validators.get(kind);
    }
}
