/*
 * Builds the type text used in codeless expressions from a value's type and its optional
 * comma-separated generic list. An array type is first reduced by TypeUtil.arrayType. Each name is
 * then passed through ClassUtil.extractClassName.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.stream.Collectors;

@Singleton
public class TypeConverter {

    public String toType(Value value) {
        String valueType = value.getValueType();
        String genericValueType = value.getGenericValueType();
        if (TypeUtil.isArray(valueType)) {
            valueType = TypeUtil.arrayType(valueType);
        }
        if (genericValueType != null) {
            // Each comma-separated generic part is converted on its own and the parts are rejoined
            // with "," and no spaces, inside angle brackets after the base type.
            String[] generics = genericValueType.split(",");
            String allGenerics = Arrays.stream(generics).map(ClassUtil::extractClassName).collect(Collectors.joining(","));
            return String.format("%s<%s>", ClassUtil.extractClassName(valueType), allGenerics);
        } else {
            return ClassUtil.extractClassName(valueType);
        }
    }
}
