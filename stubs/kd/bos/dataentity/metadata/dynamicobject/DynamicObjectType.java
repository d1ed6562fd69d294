// Stand-in of the host platform: the type of a record or entry row, known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
