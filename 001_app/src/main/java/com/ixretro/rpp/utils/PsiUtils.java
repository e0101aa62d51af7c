package com.ixretro.rpp.utils;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;

/**
 * PSI helpers for generating members into a class.
 */
public class PsiUtils {

    /**
     * The field name without the code style's field prefix and suffix; with m as the prefix, mItems gives
     * items.
     */
    public static String stripFieldName(PsiField field) {
        final CodeStyleSettings settings = CodeStyleSettingsManager.getInstance(
                field.getManager().getProject()).getCurrentSettings();
        final boolean isStatic = field.hasModifierProperty(PsiModifier.STATIC);
        final String prefix = isStatic ? settings.STATIC_FIELD_NAME_PREFIX : settings.FIELD_NAME_PREFIX;
        final String suffix = isStatic ? settings.STATIC_FIELD_NAME_SUFFIX : settings.FIELD_NAME_SUFFIX;
        final String name = field.getName();
        if (name.length() <= prefix.length() + suffix.length() ||
                !name.startsWith(prefix) || !name.endsWith(suffix) ||
                prefix.length() + suffix.length() == 0) {
            return name;
        }
        final String stripped = name.substring(prefix.length(), name.length() - suffix.length());
        // the stripped name is used as a parameter name
        return Character.toLowerCase(stripped.charAt(0)) + stripped.substring(1);
    }

    /**
     * Whether the class declares a method of that name, whatever its signature.
     */
    public static boolean classHasMethod(PsiClass aClass, String name) {
        return aClass.findMethodsByName(name, false).length > 0;
    }

    /**
     * Adds the method before the insertion target, or at the end of the class when there is none.
     */
    public static void addMethodToClass(PsiClass aClass, String methodText,
                                        PsiElement insertionTarget) {
        final Project project = aClass.getManager().getProject();
        final PsiMethod method = PsiElementFactory.getInstance(project).
                createMethodFromText(methodText, aClass);
        if (insertionTarget != null) {
            aClass.addBefore(method, insertionTarget);
        } else {
            aClass.add(method);
        }
    }

    public static void reformatClass(PsiClass aClass) {
        CodeStyleManager.getInstance(aClass.getManager().getProject()).reformat(aClass);
    }
}
