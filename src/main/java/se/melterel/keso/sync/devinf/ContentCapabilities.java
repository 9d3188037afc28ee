/*
 * Builds a CTCap device-information element that describes one content type. The constructor
 * writes the MIME type, the version and the field-level flag. Each addSupportedProperty call
 * appends a Property child built from its arguments and returns it, so the caller can pass that
 * node to addPropParam to attach a PropParam with a comma-joined value list. The shorter overloads
 * all delegate to the Collection-based overload with -1 sizes and a false truncation flag, which
 * makes it skip the optional size elements.
 */
package se.melterel.keso.sync.devinf;

import java.util.Arrays;
import java.util.Collection;

import se.melterel.keso.sync.protocol.SyncMLUtil;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;

public class ContentCapabilities extends ParentNode {

    /**
     * Names of a Property's child elements, in the same sequence the main addSupportedProperty
     * overload appends them.
     */
    public static final String[] propertyOrder = {
        DevInfAttributes.PropName.toString(),
        DevInfAttributes.DataType.toString(),
        DevInfAttributes.MaxOccur.toString(),
        DevInfAttributes.MaxSize.toString(),
        DevInfAttributes.NoTruncate.toString(),
        DevInfAttributes.ValEnum.toString(),
        DevInfAttributes.DisplayName.toString(),
        DevInfAttributes.PropParam.toString()
    };

    /**
     * A null content type throws IllegalArgumentException from the body, so no children are added
     * in that case. The field-level flag is handed to newFlag whether it is true or false.
     */
    public ContentCapabilities(ContentType contentType, boolean fieldLevel) {
        super(DevInfAttributes.CTCap);
        if (contentType == null) {
            throw new IllegalArgumentException();
        }
        append(SyncMLUtil.newText(DevInfAttributes.CTType, contentType.getMIMEType()));
        append(SyncMLUtil.newText(DevInfAttributes.VerCT, contentType.getVersion()));
        append(SyncMLUtil.newFlag(DevInfAttributes.FieldLevel, fieldLevel));
    }

    /**
     * Returns the property unchanged, with nothing added, when the property is null or no values
     * are given. An existing direct PropParam child is reused; otherwise one is created with
     * ParamName TYPE. Each call appends one more ValEnum to that PropParam, so ("HOME", "VOICE")
     * adds a single ValEnum reading "HOME,VOICE".
     */
    public ParentNode addPropParam(ParentNode property, String... propParams) {
        if(property != null && propParams != null && propParams.length > 0) {
            ParentNode propParam = (ParentNode)DocumentUtil.getDirectChild(property, DevInfAttributes.PropParam);
            if(propParam == null) {
                propParam = new ParentNode(DevInfAttributes.PropParam);
                propParam.append(SyncMLUtil.newText(DevInfAttributes.ParamName, "TYPE"));
                property.append(propParam);
            }
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < propParams.length; i++) {
                // A comma goes only between values, so a single value is written without one.
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(propParams[i]);
            }
            propParam.append(SyncMLUtil.newText(DevInfAttributes.ValEnum, builder.toString()));
        }
        return property;
    }

    /**
     * Only the name is set; the -1 sizes and null lists mean no MaxOccur, MaxSize, NoTruncate,
     * ValEnum or PropParam elements are written.
     */
    public ParentNode addSupportedProperty(String propName) {
        return addSupportedProperty(propName, null, Integer.valueOf(-1),
                Integer.valueOf(-1), Boolean.valueOf(false), (Collection<String>)null, null, null);
    }

    /**
     * Same as the name-only form, but the second argument fills the DataType element.
     */
    public ParentNode addSupportedProperty(String propName, String dateType) {
        return addSupportedProperty(propName, dateType, Integer.valueOf(-1), Integer.valueOf(-1),
                Boolean.valueOf(false), (Collection<String>)null, null, null);
    }

    /**
     * Main builder. MaxOccur and MaxSize are written only when they are non-null and greater than
     * zero, so -1 leaves them out. NoTruncate can appear only alongside MaxSize. Because
     * noTruncate is unboxed, it must be non-null whenever maxSize is positive. DataType and
     * DisplayName are appended for every property.
     */
    public ParentNode addSupportedProperty(String propName, String dataType, Integer maxOccur, Integer maxSize,
            Boolean noTruncate, Collection<String> valEnum, String displayName, Collection<PropertyParameter> propParams) {
        ParentNode property = new ParentNode(DevInfAttributes.Property);
        property.append(SyncMLUtil.newText(DevInfAttributes.PropName, propName));
        property.append(SyncMLUtil.newText(DevInfAttributes.DataType, dataType));
        if (maxOccur != null && maxOccur.intValue() > 0) {
            property.append(SyncMLUtil.newText(DevInfAttributes.MaxOccur,
                    Integer.toString(maxOccur.intValue())));
        }
        if (maxSize != null && maxSize.intValue() > 0) {
            property.append(SyncMLUtil.newText(DevInfAttributes.MaxSize,
                    Integer.toString(maxSize.intValue())));
            if (noTruncate) {
                property.append(SyncMLUtil.newFlag(DevInfAttributes.NoTruncate, noTruncate));
            }
        }
        // Each enumerated value becomes its own ValEnum element, unlike addPropParam, which joins
        // its values into one.
        if (valEnum != null) {
            for (String val : valEnum) {
                property.append(SyncMLUtil.newText(DevInfAttributes.ValEnum, val));
            }
        }
        property.append(SyncMLUtil.newText(DevInfAttributes.DisplayName, displayName));
        if (propParams != null) {
            for (PropertyParameter parameter : propParams) {
                property.append(parameter);
            }
        }
        // The property is attached to this CTCap before it is returned, so later additions to it,
        // such as addPropParam, end up in the document.
        append(property);
        return property;
    }
    
    /**
     * Array variant. Arrays are wrapped with Arrays.asList, and a null array is passed on as a
     * null collection.
     */
    public ParentNode addSupportedProperty(String propName, String dataType, Integer maxOccur, Integer maxSize,
            Boolean noTruncate, String[] valEnum, String displayName, PropertyParameter[] propParams) {
        return addSupportedProperty(propName, dataType, maxOccur, maxSize, noTruncate,
                valEnum == null ? null : Arrays.asList(valEnum), displayName, 
                propParams == null ? null : Arrays.asList(propParams));

    }

    /**
     * Java resolves fixed-arity overloads first, so a call with exactly one extra string goes to
     * the (name, dataType) overload and sets DataType. Enumerated values through this form need
     * two or more strings or an explicit array.
     */
    public ParentNode addSupportedProperty(String propName, String... valEnum) {
        return addSupportedProperty(propName, null, Integer.valueOf(-1), Integer.valueOf(-1),
                Boolean.valueOf(false), valEnum == null ? null : Arrays.asList(valEnum), null, null);
    }

}
