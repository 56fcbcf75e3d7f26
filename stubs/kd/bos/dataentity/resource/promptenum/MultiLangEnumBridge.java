// Platform stand-in for kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge: gives the text it is passed.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String module) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
