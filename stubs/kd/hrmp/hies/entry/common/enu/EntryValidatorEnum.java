// Stand-in of the host platform: the kinds of validator an entry import runs.
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
