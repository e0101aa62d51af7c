package com.ixretro.rpp.utils;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the array fields that still lack generated accessors.
 */
public class ArrayUtils {

    /**
     * The class's array fields, in declaration order, that lack one of the accessors: for a field
     * items, setItemAt, getItemAt and getItems.
     */
    public static List<PsiField> getUnimplementedArrayFields(PsiClass aClass) {
        final List<PsiField> fields = new ArrayList<PsiField>();
        final PsiField[] allFields = aClass.getFields();
        for (int i = 0; i < allFields.length; i++) {
            final PsiField field = allFields[i];
            if (!(field.getType() instanceof PsiArrayType)) {
                continue;
            }
            final String strippedName = PsiUtils.stripFieldName(field);
            final String singularName = StringUtil.capitalize(
                    StringUtils.createSingularFromName(strippedName));
            if (!PsiUtils.classHasMethod(aClass, "set" + singularName + "At") ||
                    !PsiUtils.classHasMethod(aClass, "get" + singularName + "At") ||
                    !PsiUtils.classHasMethod(aClass, "get" + StringUtil.capitalize(strippedName))) {
                fields.add(field);
            }
        }
        return fields;
    }
}
