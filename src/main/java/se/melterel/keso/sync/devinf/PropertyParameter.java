/*
 * Builds one PropParam element whose children are ParamName, DataType, one ValEnum for each array
 * entry in array order, and then DisplayName.
 */
package se.melterel.keso.sync.devinf;

import se.melterel.keso.sync.protocol.SyncMLUtil;
import se.melterel.keso.sync.representation.ParentNode;

/**
 * A PropParam element of a CTCap Property.
 */
public class PropertyParameter extends ParentNode {

    /**
     * Null or empty values leave their element out.
     */
    public PropertyParameter(String paramName, String dataType, String[] valEnum, String displayName) {
        super(DevInfAttributes.PropParam);
        append(SyncMLUtil.newText(DevInfAttributes.ParamName, paramName));
        append(SyncMLUtil.newText(DevInfAttributes.DataType, dataType));
        // A null or empty array adds no ValEnum at all.
        if (valEnum != null) {
            for (String value : valEnum) {
                append(SyncMLUtil.newText(DevInfAttributes.ValEnum, value));
            }
        }
        append(SyncMLUtil.newText(DevInfAttributes.DisplayName, displayName));
    }
}
