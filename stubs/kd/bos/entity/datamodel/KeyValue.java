// Stand-in of the host platform: one column of an import template (key, title, position).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public int seq;

    public KeyValue(String key, Object value, int seq) {
        this.key = key;
        this.value = value;
        this.seq = seq;
    }
}
