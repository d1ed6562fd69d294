// Stand-in of the host platform: a plug-in of the entry import; every hook does nothing.
package kd.hrmp.hies.entry.common.plugin.impt;

public interface HREntryImportPlugin {
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }
}
