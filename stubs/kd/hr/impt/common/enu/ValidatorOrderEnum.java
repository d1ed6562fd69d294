// Stand-in of the host platform: when an import validator runs (no order is used here).
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
}
