package com.zalberio.labeltheme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.xmlprot.maplayers.ExpressionTokens;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base of the label themes: builds the label text of a feature from a label expression
 * (pairs of token text and Integer token type) or a label column.
 */
public abstract class LabelThemeImpl implements LabelTheme, Serializable
{
    protected LabelThemeImpl()
    {
    }

    public abstract Object clone();

    /**
     * The label text: the tokens joined, with each column token replaced by the feature's
     * value; with no tokens, the value of labelColumn. Null when neither is given.
     */
    protected String buildLabelText(Feature feature, List toks, String labelColumn, TableInfo tableInfo,
        Locale locale) throws Exception
    {
        if (toks == null)
            return labelColumn == null ? null : columnText(feature, tableInfo.getColumnIndex(labelColumn), locale);
        StringBuffer sb = new StringBuffer();
        for (Iterator it = toks.iterator(); it.hasNext();) {
            String text = (String) it.next();
            Object type = it.next();
            if (ExpressionTokens.TOKEN_TYPE_COLUMN.equals(type))
                sb.append(columnText(feature, tableInfo.getColumnIndex(text), locale));
            else if (ExpressionTokens.TOKEN_TYPE_EOL.equals(type))
                sb.append(ExpressionTokens.EOL_STRING);
            else if (ExpressionTokens.TOKEN_TYPE_TAB.equals(type))
                sb.append(ExpressionTokens.TAB_STRING);
            else if (ExpressionTokens.TOKEN_TYPE_SPACE.equals(type))
                sb.append(ExpressionTokens.SPACE_STRING);
            else
                sb.append(text);
        }
        return sb.toString();
    }

    private static String columnText(Feature feature, int index, Locale locale) throws Exception
    {
        if (index < 0) return "";
        Attribute a = feature.getAttribute(index);
        if (a == null || a.isNull()) return "";
        if (a.getType() == Attribute.TYPE_DOUBLE && locale != null)
            return NumberFormat.getInstance(locale).format(a.getDouble());
        return a.getString();
    }

    /** One entry per token: the column index of a column token, otherwise -1. */
    protected int[] buildTokenIndexes(List toks, TableInfo tableInfo) throws Exception
    {
        if (toks == null) return new int[0];
        int[] idx = new int[toks.size() / 2];
        Iterator it = toks.iterator();
        for (int i = 0; i < idx.length; i++) {
            String text = (String) it.next();
            idx[i] = ExpressionTokens.TOKEN_TYPE_COLUMN.equals(it.next()) ? tableInfo.getColumnIndex(text) : -1;
        }
        return idx;
    }

    protected int[] resolveColumnIndices(List toks, TableInfo tableInfo) throws Exception
    {
        return buildTokenIndexes(toks, tableInfo);
    }

    /** Copies the state held by this base class; the base holds none beyond its class. */
    protected void copyCommonProperties(LabelThemeImpl target)
    {
    }

    protected void copyBaseState(LabelThemeImpl target)
    {
        copyCommonProperties(target);
    }

    /** Themes of the same class are equal here; subclasses compare their own state. */
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode()
    {
        return getClass().getName().hashCode();
    }
}
