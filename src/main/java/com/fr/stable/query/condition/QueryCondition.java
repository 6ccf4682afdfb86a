package com.fr.stable.query.condition;

import com.fr.stable.query.condition.extra.ExtraQueryAttribute;
import com.fr.stable.query.data.column.Column;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.sort.SortItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 查询条件
 */
public interface QueryCondition {

    /**
     * 添加数据限制
     */
    QueryCondition addRestriction(Restriction restriction);

    /**
     * 获得数据限制
     */
    Restriction getRestriction();

    /**
     * 数据限制是否有效
     */
    boolean isRestrictionValid();

    /**
     * 约束计数是否有效
     */
    boolean isCountLimitValid();

    /**
     * 是否排序
     */
    boolean isSortValid();

    /**
     * 是否有分组
     */
    boolean isGroupByValid();

    /**
     * Plain accessor for the skip value; skip(long) below is the chaining form.
     */
    long getSkip();

    void setSkip(long value);

    /**
     * 跳过count个记录
     */
    QueryCondition skip(long count);

    /**
     * Plain accessor for the count value; count(long) below is the chaining form. With skip it
     * describes one page of records.
     */
    long getCount();

    void setCount(long count);

    /**
     * 取前count个记录
     */
    QueryCondition count(long count);

    /**
     * 增加排序项 缺省升序
     *
     * @param column
     *            根据哪列排序
     */
    QueryCondition addSort(String column);

    /**
     * 增加排序项
     *
     * @param column
     *            根据哪列排序
     * @param asc
     *            是否升序
     */
    QueryCondition addSort(String column, boolean asc);

    /**
     * 增加排序项 缺省升序
     *
     * @param column
     *            根据哪列排序
     */
    QueryCondition addSort(Column column);

    /**
     * 增加排序项
     *
     * @param column
     *            根据哪列排序
     * @param asc
     *            是否升序
     */
    QueryCondition addSort(Column column, boolean asc);

    /**
     * 获取排序项
     */
    List<SortItem> getSortList();

    /**
     * 增加分组项
     *
     * @param column
     *            根据哪列分组
     */
    QueryCondition addGroupBy(String column);

    /**
     * 增加分组项
     *
     * @param column
     *            根据哪列分组
     * @param asc
     *            是否升序
     */
    QueryCondition addGroupBy(String column, boolean asc);

    /**
     * 增加分组项
     *
     * @param column
     *            根据哪列分组
     */
    QueryCondition addGroupBy(Column column);

    /**
     * 增加分组项
     *
     * @param column
     *            根据哪列分组
     * @param asc
     *            是否升序
     */
    QueryCondition addGroupBy(Column column, boolean asc);

    /**
     * 获取GroupBy
     */
    List<SortItem> getGroupByList();

    /**
     * 获取Restrictions的Iterator
     */
    Iterator<Restriction> getRestrictionIterator();

    /**
     * 获取Sorts的Iterator
     */
    Iterator<SortItem> getSortListIterator();

    /**
     * Renames the columns used in restrictions through map. Whether the returned condition is this
     * one or a new one depends on the implementation.
     */
    public QueryCondition convertRestrictionColumnNames(Map<String, String> map);

    /**
     * 清除所有约束条件
     */
    void clearRestrictions();

    /**
     * 清除所有排序条件
     */
    void clearSort();

    /**
     * 清除所有分组条件
     */
    void clearGroupBy();

    <T> void putExtraAttr(ExtraQueryAttribute<T> extraQueryAttribute , T t);

    <T> T getExtraAttr(ExtraQueryAttribute<T> extraQueryAttribute);
}
