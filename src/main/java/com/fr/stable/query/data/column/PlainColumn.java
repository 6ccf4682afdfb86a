/*
 * Names a single column and can qualify it with a table tag, a modifier placed before the name, a
 * column function and a filtering restriction. The KEY tag lets it be wrapped in a Column through
 * Column.newColumn. Every field can be changed by a setter, and all five take part in equals and
 * hashCode. Two columns with the same name but different restrictions or table tags are therefore
 * distinct.
 */
package com.fr.stable.query.data.column;

import com.fr.stable.AssistUtils;
import com.fr.stable.query.data.func.ColumnFunc;
import com.fr.stable.query.restriction.Restriction;

/**
 * 简单列
 */
public class PlainColumn {
    public static final ColumnType<PlainColumn> KEY = new ColumnType<PlainColumn>() {
    };

    private String name;
    /**
     * 列前置
     */
    private String modifier;
    /**
     * 列函数
     */
    private ColumnFunc func;
    /**
     * 过滤列
     */
    private Restriction restriction;
    /**
     * 多表标志
     */
    private String tableTag;

    /**
     * Leaves every field null; toString then falls back to the <EMPTY_COLUMN> placeholder.
     */
    public PlainColumn() {
    }

    public PlainColumn(String name) {
        this.name = name;
    }

    public PlainColumn(String name, String modifier) {
        this.name = name;
        this.modifier = modifier;
    }

    public PlainColumn(String name, String modifier, ColumnFunc func) {
        this.name = name;
        this.modifier = modifier;
        this.func = func;
    }

    /**
     * 获取列名
     */
    public String getName() {
        return name;
    }

    /**
     * 设置列名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取修饰符
     */
    public String getModifier() {
        return modifier;
    }

    /**
     * 设置修饰符
     */
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * 获取列函数
     */
    public ColumnFunc getFunc() {
        return this.func;
    }

    /**
     * 设置列函数
     */
    public void setFunc(ColumnFunc func) {
        this.func = func;
    }

    public Restriction getRestriction() {
        return restriction;
    }

    public void setRestriction(Restriction restriction) {
        this.restriction = restriction;
    }

    /**
     * 获取表标签
     */
    public String getTableTag() {
        return tableTag;
    }

    /**
     * 设置表标签
     */
    public void setTableTag(String tag) {
        this.tableTag = tag;
    }

    @Override
    public String toString() {
        String name = this.name != null ? this.name : "<EMPTY_COLUMN>";
        // Parts are added from the inside out: tag, then filter mark, then modifier, then
        // function. For name price with tag t, a restriction, modifier DISTINCT and a function
        // named SUM, this builds t.price, then t.price(filtered), then DISTINCT t.price(filtered),
        // and finally SUM(DISTINCT t.price(filtered)).
        if (tableTag != null) name = tableTag + "." + name;
        // 标记该列经过过滤, 以区别于同名的未过滤的列
        if (this.restriction != null) {
            name = name + "(filtered)";
        }
        if (this.modifier != null) {
            name = this.modifier + " " + name;
        }
        return func != null ?
                func.getName() + "(" + name + ")" : name;
    }

    /**
     * These fields are mutable, so changing one after the column has been put in a hash-based
     * collection leaves it under a stale hash code.
     */
    @Override
    public int hashCode() {
        return AssistUtils.hashCode(this.name, this.modifier, this.func, this.restriction, this.tableTag);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PlainColumn
                && AssistUtils.equals(((PlainColumn) obj).name, this.name)
                && AssistUtils.equals(((PlainColumn) obj).modifier, this.modifier)
                && AssistUtils.equals(((PlainColumn) obj).func, this.func)
                && AssistUtils.equals(((PlainColumn) obj).restriction, this.restriction)
                && AssistUtils.equals(((PlainColumn) obj).tableTag, this.tableTag);
    }
}
