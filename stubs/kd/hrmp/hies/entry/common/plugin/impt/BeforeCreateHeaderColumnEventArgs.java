// Stand-in of the host platform: the template columns before the header is written.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final List<KeyValue> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    /** The live, changeable column list. */
    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
